/*
 * Declares the operations on board devices, each given the caller's handle and its input. Most
 * take a single DataRow and return a DataSet or a boolean. updateBind instead takes a whole
 * DataSet and declares no checked exceptions, while the others declare validation, data,
 * service-execution or working exceptions.
 */
package site.diteng.csp.api;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.other.exception.WorkingException;

/**
 * 看板设备
 */
public interface ApiAdvertDevice {

    DataSet search(IHandle handle, DataRow dataIn) throws DataValidateException, ServiceExecuteException;

    boolean append(IHandle handle, DataRow dataIn) throws DataException, ServiceExecuteException;

    DataSet download(IHandle handle, DataRow dataIn) throws DataException, ServiceExecuteException, WorkingException;

    boolean modify(IHandle handle, DataRow dataIn) throws DataException, ServiceExecuteException;

    DataSet getPlayList(IHandle handle, DataRow dataIn) throws ServiceExecuteException;

    DataSet getIsDevice(IHandle handle, DataRow dataIn) throws ServiceExecuteException;

    DataSet getDeviceBindToken(IHandle handle, DataRow dataIn) throws ServiceExecuteException;

    DataSet updateBind(IHandle handle, DataSet dataIn);

}
