package site.diteng.common.ar.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceExecuteException;

/**
 * Turns a returned source document into a refund.
 */
public interface ArSourceToRefund {

    DataSet sourceToRefund(IHandle handle, DataRow headIn) throws ServiceExecuteException;

}
