/*
 * Reads the accounts-receivable account code from corp options, keyed by this class's simple name,
 * with an empty default.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 应收科目（帐套参数）
 */
public class ReceivableAccountSettings {
    /**
     * @return 会计科目代码，未设置时为空
     */
    public static String getAccCode(IHandle handle) {
        return OptionStore.getCorp(handle, ReceivableAccountSettings.class.getSimpleName(), "");
    }

}
