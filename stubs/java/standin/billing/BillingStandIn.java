package standin.billing;

/**
 * Stands in for the billing service that knows which optional menus a corp has bought. It answers
 * "unpaid" for every corp and menu. Only test code (in this package, among the tests) may set
 * {@link #paid} to make it answer "paid".
 */
public final class BillingStandIn {
    static boolean paid = false;

    private BillingStandIn() {
    }

    /** Whether the corp has paid for the menu. */
    public static boolean isPaid(String corpNo, String menuCode) {
        return paid;
    }
}
