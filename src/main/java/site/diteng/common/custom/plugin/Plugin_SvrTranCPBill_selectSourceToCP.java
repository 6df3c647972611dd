package site.diteng.common.custom.plugin;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.plugins.Plugin;

/**
 * Customer plugin narrowing the payable documents offered to a statement.
 */
public interface Plugin_SvrTranCPBill_selectSourceToCP extends Plugin {

    DataSet filterDetail(IHandle handle, DataSet source);
}
