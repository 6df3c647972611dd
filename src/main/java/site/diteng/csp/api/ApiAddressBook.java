package site.diteng.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * 通讯录
 */
public interface ApiAddressBook {

    /**
     * 按 search（姓名、帐号或手机）查找同帐套的用户，type 为通讯录类别
     */
    DataSet search(IHandle handle, DataRow headIn);

}
