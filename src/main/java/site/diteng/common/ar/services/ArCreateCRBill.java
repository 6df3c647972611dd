package site.diteng.common.ar.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * 随单生成应收对账单 (implemented in the AR module, found as a bean by this type).
 */
public interface ArCreateCRBill {

    DataSet createCRBill(IHandle handle, DataRow headIn) throws DataException;

}
