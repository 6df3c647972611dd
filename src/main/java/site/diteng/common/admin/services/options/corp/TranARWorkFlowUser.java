/*
 * Reads the user code for receipt sign-off, either through the Spring bean's getValue or through
 * the static value.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 收款单签核人员（帐套参数）
 */
@Component
public class TranARWorkFlowUser {
    /**
     * @return 用户代码，未设置时为空
     */
    public String getValue(IHandle handle) {
        return OptionStore.getCorp(handle, TranARWorkFlowUser.class.getSimpleName(), "");
    }

    /**
     * @return 用户代码，未设置时为空
     */
    public static String value(IHandle handle) {
        // Makes the same call as getValue above, so both give the same result for the same handle;
        // keep their key and default in step.
        return OptionStore.getCorp(handle, TranARWorkFlowUser.class.getSimpleName(), "");
    }

}
