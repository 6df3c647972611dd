package site.diteng.common.ar.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * Turns a source document paid on the spot into a statement with its receipt.
 */
public interface ArSourceToPay {

    DataSet sourceToPay(IHandle handle, ArSourceToPayRecord payData) throws DataException;

}
