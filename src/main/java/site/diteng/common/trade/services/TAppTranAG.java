package site.diteng.common.trade.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.services.TranStatusService;

/**
 * Sales returns (AG, table TranB2H): status after sign-off.
 */
@Component
@Scope("prototype")
public class TAppTranAG extends TranStatusService {

    public boolean update_status() {
        return updateStatus("TranB2H", false);
    }
}
