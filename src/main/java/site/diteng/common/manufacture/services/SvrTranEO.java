package site.diteng.common.manufacture.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.services.TranStatusService;

/**
 * Outsourcing orders (EO, table TranEOH): status after sign-off.
 */
@Component
@Scope("prototype")
public class SvrTranEO extends TranStatusService {

    public boolean update_status() {
        return updateStatus("TranEOH", false);
    }
}
