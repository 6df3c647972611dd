/*
 * Spring bean that reads the sign-off user code for asset purchase requests from corp options,
 * with an empty default.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 资产请购单签核人员（帐套参数）
 */
@Component
public class TranFBWorkFlowUser {
    /**
     * @return 用户代码，未设置时为空
     */
    public String getValue(IHandle handle) {
        return OptionStore.getCorp(handle, TranFBWorkFlowUser.class.getSimpleName(), "");
    }

}
