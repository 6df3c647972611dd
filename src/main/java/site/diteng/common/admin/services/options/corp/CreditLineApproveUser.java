/*
 * Spring bean that reads the user code of the credit line approver from corp options, keyed by
 * this class's simple name.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 信用额度审核人员（帐套参数）
 */
@Component
public class CreditLineApproveUser {
    /**
     * @return 用户代码，未设置时为空
     */
    public String getValue(IHandle handle) {
        return OptionStore.getCorp(handle, CreditLineApproveUser.class.getSimpleName(), "");
    }

}
