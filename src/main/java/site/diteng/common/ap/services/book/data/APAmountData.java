package site.diteng.common.ap.services.book.data;

import site.diteng.common.ar.services.book.data.AmountData;

/**
 * One AP movement of a supplier in a currency, posted into ARAPamount (TB_ AP): the bill amount moves the
 * balance, the other amounts are kept by kind (purchase, return, credit note, allowance, payment,
 * adjustment, tax, invoiced).
 */
public class APAmountData extends AmountData {
    private String objCode;

    @Override
    public boolean check() {
        return getDate() != null && objCode != null && !"".equals(objCode);
    }

    public String getObjCode() {
        return objCode;
    }

    public void setObjCode(String objCode) {
        this.objCode = objCode;
    }

}
