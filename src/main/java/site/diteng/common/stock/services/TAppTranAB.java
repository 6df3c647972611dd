/*
 * Updates the status of purchase receipt headers by passing table TranA2H to the inherited
 * updateStatus and returning its result.
 */
package site.diteng.common.stock.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.services.TranStatusService;

/**
 * Purchase receipts (AB, table TranA2H): status after sign-off.
 */
@Component
@Scope("prototype")
public class TAppTranAB extends TranStatusService {

    public boolean update_status() {
        return updateStatus("TranA2H", false);
    }
}
