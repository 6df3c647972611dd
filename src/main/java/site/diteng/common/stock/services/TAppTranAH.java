/*
 * Updates the status of warehouse transfer headers by passing table TranB3H to the inherited
 * updateStatus, whose result the service returns unchanged.
 */
package site.diteng.common.stock.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.services.TranStatusService;

/**
 * Warehouse transfers (AH, table TranB3H): status after sign-off.
 */
@Component
@Scope("prototype")
public class TAppTranAH extends TranStatusService {

    public boolean update_status() {
        return updateStatus("TranB3H", false);
    }
}
