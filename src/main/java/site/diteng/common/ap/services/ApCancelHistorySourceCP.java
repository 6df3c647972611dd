package site.diteng.common.ap.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * Takes back a carried-over source document from the payable statements. The ap module implements it.
 */
public interface ApCancelHistorySourceCP {

    DataSet cancelHistorySource(IHandle handle, DataRow headIn) throws DataException;
}
