/*
 * Spring bean for the retail default bank account option: getKey returns the same key that
 * getValue reads, so callers that save the value store it under the key it is read from.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 零售默认银行帐户（帐套参数）
 */
@Component
public class BEDefaultBankAccount {
    /**
     * @return 参数代码，保存参数值时使用
     */
    public String getKey() {
        return BEDefaultBankAccount.class.getSimpleName();
    }

    /**
     * @return 银行帐户，未设置时为空
     */
    public String getValue(IHandle handle) {
        return OptionStore.getCorp(handle, BEDefaultBankAccount.class.getSimpleName(), "");
    }

}
