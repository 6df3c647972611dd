package site.diteng.common.ap.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * Makes the payable statement of a source document (TBNo_, SupCode_, TB_, ...). The ap module implements it.
 */
public interface ApCreateCPBill {

    DataSet createCPBill(IHandle handle, DataRow headIn) throws DataException;
}
