package site.diteng.common.cargo.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.services.TranStatusService;

/**
 * Route price change notices (table t_price_adjust_notice): status after sign-off.
 */
@Component
@Scope("prototype")
public class SvrPriceAdjustNotice extends TranStatusService {

    public boolean updateStatus() {
        return updateStatus("t_price_adjust_notice", true);
    }
}
