/*
 * Updates the status of stock count headers by passing table TranC2H to the inherited
 * updateStatus, whose result the service returns.
 */
package site.diteng.common.stock.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.services.TranStatusService;

/**
 * Stock counts (AE, table TranC2H): confirmed after sign-off.
 */
@Component
@Scope("prototype")
public class TAppTranAE extends TranStatusService {

    public boolean updateStatus1() {
        return updateStatus("TranC2H", false);
    }
}
