package site.diteng.common.ar.services;

/**
 * A source document of AR statements.
 */
public interface ArBillSource extends BillSource {

    @Override
    default BillType billType() {
        return BillType.AR;
    }

}
