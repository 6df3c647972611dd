package site.diteng.common.trade.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.services.TranStatusService;

/**
 * Sales orders (OD, table OrdH): status after sign-off.
 */
@Component
@Scope("prototype")
public class TAppTranOD extends TranStatusService {

    public boolean update_status() {
        return updateStatus("OrdH", false);
    }
}
