package site.diteng.common.ar.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Variant;

/**
 * 作废来源单据的应收对账单; the number of the statement touched is given back in tbNo.
 */
public interface ArCancelCRBill {

    DataSet cancelCRBill(IHandle handle, ArCancelCRBillRRecord headIn, Variant tbNo)
            throws InterruptedException, DataException;

}
