package site.diteng.common.ap.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * 来源单据转应付/预付 (implemented in the AP module, found as a bean by this type).
 */
public interface ApSourceToPayCP {

    DataSet sourceToPay(IHandle handle, DataRow headIn) throws DataException;

}
