package site.diteng.common.trade.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.services.TranStatusService;

/**
 * Sales (BC, table TranB1H): status after sign-off.
 */
@Component
@Scope("prototype")
public class TAppTranBC extends TranStatusService {

    public boolean updateStatus1() {
        return updateStatus("TranB1H", false);
    }
}
