package site.diteng.common.ap.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * 撤销历史结转来源的应付对账 (implemented in the AP module, found as a bean by this type).
 */
public interface ApCancelHistorySourceCP {

    DataSet cancelHistorySource(IHandle handle, DataRow headIn) throws DataException;

}
