package com.sytenix.ap.services.book;

import cn.cerc.mis.book.IBookData;

import com.sytenix.ar.services.CRIVTaskAmountBook;
import com.sytenix.ar.services.book.CRIVAmountData;

import site.diteng.common.admin.other.TBType;

/**
 * Rebuilds the whole book month for the corp from scratch: every CP row of the month is
 * recomputed, not just the enrolled codes. Kept as the CR book keeps its rows, under tb_ CP.
 */
public class CPIVTaskAmountBook extends CRIVTaskAmountBook {

    @Override
    protected String tb() {
        return TBType.CP.name();
    }

    @Override
    protected CRIVAmountData asData(IBookData bookData) {
        if (!(bookData instanceof CPIVAmountData cp))
            return null;
        CRIVAmountData data = new CRIVAmountData();
        data.setObjCode(cp.getObjCode());
        data.setAddAmount(cp.getAddAmount());
        data.setFinishAmount(cp.getFinishAmount());
        return data;
    }
}
