/*
 * Updates production work order status after sign-off by calling TranStatusService.updateStatus on
 * table t_production_work_order with true as the second argument.
 */
package site.diteng.common.trade.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.services.TranStatusService;

/**
 * Production work orders (table t_production_work_order): status after sign-off.
 */
@Component
@Scope("prototype")
public class SvrProductionWorkOrder extends TranStatusService {

    public boolean updateStatus() {
        return updateStatus("t_production_work_order", true);
    }
}
