/*
 * Plugin contract invoked with the bill type, its new status and the body rows. An implementation
 * can stop the caller by throwing WorkingException.
 */
package com.sytenix.ar.plugins;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.plugins.Plugin;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;

@LastModified(name = "Dave", date = "2023-09-06")
public interface Plugin_SvrTranCRCPAPBill_UpdateStatus extends Plugin {

    void updateStatus_after(IHandle handle, TBType tbType, TBStatusEnum newStatus, DataSet bodyIn) throws WorkingException;

}
