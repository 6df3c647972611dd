package site.diteng.common.ar.services.book.data;

/**
 * One AR movement of a customer in a currency (ARAPamount, TB_ AR): the bill amount moves the
 * balance, the other amounts are kept by kind (sale, return, credit note, allowance, receipt,
 * adjustment, tax, invoiced).
 */
public class ARAmountData extends AmountData {
    private String cusCode;

    @Override
    public boolean check() {
        return getDate() != null && cusCode != null && !"".equals(cusCode);
    }

    public String getCusCode() {
        return cusCode;
    }

    public void setCusCode(String cusCode) {
        this.cusCode = cusCode;
    }

}
