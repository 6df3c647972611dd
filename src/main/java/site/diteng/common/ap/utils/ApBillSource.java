package site.diteng.common.ap.utils;

import site.diteng.common.ar.services.BillSource;

/**
 * A source document of AP statements.
 */
public interface ApBillSource extends BillSource {

    @Override
    default BillType billType() {
        return BillType.AP;
    }

}
