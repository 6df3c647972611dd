package com.sytenix.ar.services.book;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.IBookData;

import site.diteng.common.ar.services.book.data.VipAmountData;

/**
 * Recalculates a month of the member card balances (ARAPamount, TB_ VP, ObjCode_ the card number); a card
 * has no opening amount of its own in the opening month.
 */
public class VipTaskAmountBook extends ARTaskAmountBook {

    @Override
    protected String tb() {
        return "VP";
    }

    @Override
    protected Object[] row(IBookData dataItem) {
        if (!(dataItem instanceof VipAmountData data) || data.getCardNo() == null || data.getCardNo().isEmpty())
            return null;
        return new Object[] { data.getCardNo(), data.getCurrency(), data.getAddAmount(), data.getBackAmount(),
                data.getAddCrCpAmount(), data.getBackCrCpAmount(), data.getDiffAmount(), data.getAdjAmount(),
                data.getTaxAmount(), data.getBillAmount(), data.getIvAmount() };
    }

    @Override
    protected void openInit(MysqlQuery dsInit) {
        dsInit.add("select ObjCode_,Currency_,EndAmount_ from %s where 1=0", "ARAPamount");
    }
}
