package site.diteng.common.menus.utils;

import cn.cerc.db.core.IHandle;
import standin.billing.BillingStandIn;

/**
 * Optional (purchasable) menus of a corp.
 */
public class CusMenus {

    /** Whether the corp of the handle has bought the optional menu; asks the billing service. */
    public static boolean isOrderMenu(IHandle handle, String menuCode) {
        return BillingStandIn.isPaid(handle.getCorpNo(), menuCode);
    }
}
