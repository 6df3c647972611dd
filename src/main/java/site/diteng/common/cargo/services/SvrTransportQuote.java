package site.diteng.common.cargo.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.services.TranStatusService;

/**
 * Transport quotations (table p_transport_quote_h): status after sign-off (1 in force, 3 refused).
 */
@Component
@Scope("prototype")
public class SvrTransportQuote extends TranStatusService {

    public boolean updateStatus() {
        return updateStatus("p_transport_quote_h", true);
    }
}
