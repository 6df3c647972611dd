package site.diteng.common.crm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.services.TranStatusService;

/**
 * Customer complaints (KS, table t_customer_complaint_h): status after sign-off.
 */
@Component
@Scope("prototype")
public class SvrTranKS extends TranStatusService {

    public boolean updateStatus() {
        return updateStatus("t_customer_complaint_h", true);
    }
}
