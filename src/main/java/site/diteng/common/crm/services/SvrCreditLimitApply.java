/*
 * Prototype-scoped service that passes the table creditlimit_applyh to the inherited status
 * update, so each injection gets its own instance.
 */
package site.diteng.common.crm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.services.TranStatusService;

/**
 * Credit limit applications (table creditlimit_applyh): status after sign-off.
 */
@Component
@Scope("prototype")
public class SvrCreditLimitApply extends TranStatusService {

    /**
     * Passes false as the second argument, where SvrTranKS passes true for its table. The effect
     * of that flag is defined by the inherited method.
     */
    public boolean updateStatus() {
        return updateStatus("creditlimit_applyh", false);
    }
}
