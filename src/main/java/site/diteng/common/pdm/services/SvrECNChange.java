/*
 * Service whose update_status passes t_ecn_change_h and true to the inherited updateStatus;
 * TAppBOM passes false for BOMH.
 */
package site.diteng.common.pdm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.services.TranStatusService;

/**
 * Engineering changes (table t_ecn_change_h): status after sign-off.
 */
@Component
@Scope("prototype")
public class SvrECNChange extends TranStatusService {

    public boolean update_status() {
        return updateStatus("t_ecn_change_h", true);
    }
}
