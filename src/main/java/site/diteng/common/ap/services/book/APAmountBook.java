package site.diteng.common.ap.services.book;

import cn.cerc.mis.book.IBookData;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.ap.services.book.data.APAmountData;
import site.diteng.common.ar.services.book.ARAmountBook;

/**
 * Keeps the AP balances in ARAPamount (TB_ AP), one row per supplier and currency and month, for the
 * suppliers a document moves: the movement's amounts are added into its month, and its bill amount
 * into the opening and end balance of each later month.
 */
public class APAmountBook extends ARAmountBook {

    @Override
    protected String tb() {
        return TBType.AP.name();
    }

    @Override
    protected String objCode(IBookData bookData) {
        return bookData instanceof APAmountData data ? data.getObjCode() : null;
    }
}
