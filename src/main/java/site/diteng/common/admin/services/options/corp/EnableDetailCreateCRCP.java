/*
 * Reads the corp flag for creating statements per detail line, keyed by this class's simple name,
 * with default "0".
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 按明细生成对账单（帐套参数）
 */
public class EnableDetailCreateCRCP {
    /**
     * @return 是否开启，未设置时为关闭
     */
    public static boolean isOn(IHandle handle) {
        return OptionStore.isTrue(OptionStore.getCorp(handle, EnableDetailCreateCRCP.class.getSimpleName(), "0"));
    }

}
