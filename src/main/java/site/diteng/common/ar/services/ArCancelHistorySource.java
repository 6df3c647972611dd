package site.diteng.common.ar.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * Takes a cancelled source document out of the history carry-over statement (历史结转).
 */
public interface ArCancelHistorySource {

    DataSet cancelHistorySource(IHandle handle, ArCancelHistorySourceRecord headIn) throws DataException;

}
