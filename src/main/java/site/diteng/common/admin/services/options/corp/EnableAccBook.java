/*
 * Reads the corp flag that enables the accounting book, keyed by this class's simple name, with
 * default "0".
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 启用会计帐（帐套参数）
 */
public class EnableAccBook {
    /**
     * @return 是否开启，未设置时为关闭
     */
    public static boolean isOn(IHandle handle) {
        return OptionStore.isTrue(OptionStore.getCorp(handle, EnableAccBook.class.getSimpleName(), "0"));
    }

}
