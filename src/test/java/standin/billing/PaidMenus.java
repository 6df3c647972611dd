package standin.billing;

/**
 * Test code only: makes the billing stand-in answer "paid" for every optional menu, or "unpaid" again.
 */
public final class PaidMenus {
    private PaidMenus() {
    }

    public static void setPaid(boolean paid) {
        BillingStandIn.paid = paid;
    }
}
