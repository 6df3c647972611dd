package site.diteng.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * 当前用户
 */
public interface ApiCurrentUser {

    /**
     * 令牌（head.LoginID_）所属的用户：CorpNo_、UserCode_、UserName_、Viability_（大于 0 为有效）
     */
    DataSet getByToken(IHandle handle, DataSet dataIn);

}
