package site.diteng.common.retail.services.book;

import cn.cerc.mis.book.IBookData;

import site.diteng.common.ar.services.book.ARAmountBook;
import site.diteng.common.ar.services.book.data.VipAmountData;

/**
 * Member card balances in ARAPamount (TB_ VP), one row per card number and currency and month.
 */
public class VipAmountBook extends ARAmountBook {

    @Override
    protected String tb() {
        return "VP";
    }

    @Override
    protected String objCode(IBookData bookData) {
        if (bookData instanceof VipAmountData data && data.getCardNo() != null && !data.getCardNo().isEmpty())
            return data.getCardNo();
        return null;
    }
}
