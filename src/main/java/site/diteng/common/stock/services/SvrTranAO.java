/*
 * Passes the table TranC2H and false to the inherited updateStatus and returns its result.
 * SvrTranBO makes the identical call, so the two classes differ only by name.
 */
package site.diteng.common.stock.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.services.TranStatusService;

/**
 * Other receipts (AO, table TranC2H): status after sign-off.
 */
@Component
@Scope("prototype")
public class SvrTranAO extends TranStatusService {

    public boolean update_status() {
        return updateStatus("TranC2H", false);
    }
}
