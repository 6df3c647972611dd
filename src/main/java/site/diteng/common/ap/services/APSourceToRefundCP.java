package site.diteng.common.ap.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceExecuteException;

/**
 * 作废来源单据所关联的付款单 (implemented in the AP module, found as a bean by this type).
 */
public interface APSourceToRefundCP {

    DataSet sourceToRefund(IHandle handle, DataRow headIn) throws ServiceExecuteException;

}
