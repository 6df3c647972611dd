/*
 * Sets the status of purchase orders after sign-off by handing the head table PurH to the
 * inherited updateStatus.
 */
package site.diteng.common.trade.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.services.TranStatusService;

/**
 * Purchase orders (DA, table PurH): status after sign-off.
 */
@Component
@Scope("prototype")
public class TAppTranDA extends TranStatusService {

    public boolean update_status() {
        return updateStatus("PurH", false);
    }
}
