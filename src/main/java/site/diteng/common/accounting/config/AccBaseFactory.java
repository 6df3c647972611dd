package site.diteng.common.accounting.config;

import cn.cerc.db.core.IHandle;

/**
 * 取得帐套所用的内置科目代码表
 */
public class AccBaseFactory {
    private static final AccBaseImpl standard = new AccBaseImpl();

    private AccBaseFactory() {
    }

    public static AccBaseImpl get(IHandle handle) {
        return standard;
    }
}
