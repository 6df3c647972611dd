package site.diteng.common.ap.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * Takes back the payable statement made with a source document. The ap module implements it.
 */
public interface ApCancelCPBill {

    DataSet cancelCPBill(IHandle handle, DataRow headIn) throws DataException;
}
