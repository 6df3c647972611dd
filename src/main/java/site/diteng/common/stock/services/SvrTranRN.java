package site.diteng.common.stock.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.services.TranStatusService;

/**
 * Purchase receiving notes (RN, table t_pur_receipt_h): status after sign-off.
 */
@Component
@Scope("prototype")
public class SvrTranRN extends TranStatusService {

    public boolean updateStatus() {
        return updateStatus("t_pur_receipt_h", true);
    }
}
