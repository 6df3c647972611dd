/*
 * Reads the user code of the approver for purchase over-receipts from corp options, keyed by this
 * class's simple name.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 进货超收签核人员（帐套参数）
 */
public class TranABOverchargeFlowUser {
    /**
     * @return 用户代码，未设置时为空
     */
    public static String value(IHandle handle) {
        return OptionStore.getCorp(handle, TranABOverchargeFlowUser.class.getSimpleName(), "");
    }

}
