/*
 * Reads the summary text of the carry-forward voucher from corp options; the default text is
 * passed through Lang.as before the lookup.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 结转损益摘要（帐套参数）
 */
public class CarryForwardDescSettings {
    /**
     * @return 结转损益凭证的摘要，未设置时为“结转损益”
     */
    public static String getDesc(IHandle handle) {
        return OptionStore.getCorp(handle, CarryForwardDescSettings.class.getSimpleName(), Lang.as("结转损益"));
    }

}
