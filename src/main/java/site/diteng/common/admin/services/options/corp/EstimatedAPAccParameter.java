/*
 * Reads the estimated accounts-payable account code from corp options, keyed by this class's
 * simple name, with an empty default.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 暂估应付科目（帐套参数）
 */
public class EstimatedAPAccParameter {
    /**
     * @return 会计科目代码，未设置时为空
     */
    public static String getAccCode(IHandle handle) {
        return OptionStore.getCorp(handle, EstimatedAPAccParameter.class.getSimpleName(), "");
    }

}
