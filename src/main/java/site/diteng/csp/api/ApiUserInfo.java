package site.diteng.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * 用户资料
 */
public interface ApiUserInfo {

    /**
     * 修改用户（head.Code_）资料：head 中用户表有的栏位
     */
    DataSet modify(IHandle handle, DataSet dataIn);

    /**
     * 按帐套（CorpNo_）与手机（Mobile_）查用户
     */
    DataSet getUserInfoByCorpCodeAndPhone(IHandle handle, DataSet dataIn);

    /**
     * 当前帐套的用户，可按 SearchText_、Enabled_、SuperUser_ 过滤，MaxRecord_ 限制笔数
     */
    DataSet listUsers(IHandle handle, DataSet dataIn);

    /**
     * 当前帐套的用户，可按 Enabled_ 过滤
     */
    DataSet userList(IHandle handle, DataSet dataIn);

}
