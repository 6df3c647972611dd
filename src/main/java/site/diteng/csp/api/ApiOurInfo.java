package site.diteng.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * 帐套的授权令牌
 */
public interface ApiOurInfo {

    /**
     * 新增授权令牌（head: CorpNo_、UserCode_、MachineCode_、Computer_、Permissions_、Remark_），结果 head.Token_
     */
    DataSet appendERPToken(IHandle handle, DataSet dataIn);

    /**
     * 查授权令牌（head: CorpNo_、UserCode_、MachineCode_）
     */
    DataSet downloadERPToken(IHandle handle, DataSet dataIn);

}
