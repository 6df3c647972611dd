package site.diteng.common.accounting.services.book;

import cn.cerc.mis.book.IBookData;

import site.diteng.common.accounting.services.book.data.ObjTypeAmountData;
import site.diteng.common.ar.services.book.ARAmountBook;

/**
 * AR balances by customer type (objtypeamount), one row per type and currency and month; the bill amount
 * moves the end balance of the month and the opening of later ones. Kept as the AR balances are.
 */
public class ObjTypeAmountBook extends ARAmountBook {
    private static final String[] FIELDS = { "ActualAmount_", "AdjAmount_", "BillAmount_" };

    @Override
    protected String tb() {
        return null;
    }

    @Override
    protected String table() {
        return "objtypeamount";
    }

    @Override
    protected String objField() {
        return "ObjType_";
    }

    @Override
    protected String[] fields() {
        return FIELDS;
    }

    @Override
    public boolean enroll(IBookData bookData, boolean virtual) {
        if (!(bookData instanceof ObjTypeAmountData data))
            return false;
        return enroll(data.getObjType(), data.getCurrency(),
                new double[] { data.getDiffAmount(), data.getAdjAmount(), data.getBillAmount() }, virtual);
    }
}
