package site.diteng.common.ap.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * 作废随单生成的应付对账单 (implemented in the AP module, found as a bean by this type).
 */
public interface ApCancelCPBill {

    DataSet cancelCPBill(IHandle handle, DataRow headIn) throws DataException;

}
