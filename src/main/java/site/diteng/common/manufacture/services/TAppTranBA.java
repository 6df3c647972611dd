/*
 * Passes the material requisition head table TranC2H to the inherited sign-off status update.
 */
package site.diteng.common.manufacture.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.services.TranStatusService;

/**
 * Material requisitions (BA, table TranC2H): status after sign-off.
 */
@Component
@Scope("prototype")
public class TAppTranBA extends TranStatusService {

    /**
     * Works the same way as the daily report service; only the table name differs.
     */
    public boolean update_status() {
        return updateStatus("TranC2H", false);
    }
}
