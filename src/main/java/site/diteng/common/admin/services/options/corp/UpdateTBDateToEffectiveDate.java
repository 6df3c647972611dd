/*
 * Reads the corp flag for changing a document's date to its effective date, keyed by this class's
 * simple name, with default "0".
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 生效时将单据日期改为生效日期（帐套参数）
 */
public class UpdateTBDateToEffectiveDate {
    /**
     * @return 是否开启，未设置时为关闭
     */
    public static boolean isOn(IHandle handle) {
        return OptionStore.isTrue(OptionStore.getCorp(handle, UpdateTBDateToEffectiveDate.class.getSimpleName(), "0"));
    }

}
