/*
 * Holds the table names that the platform services share, plus two helpers. One picks the input
 * row of a service call; the other appends a copy of a user row without its password.
 */
package site.diteng.csp.local;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import site.diteng.common.admin.services.cache.UserList;

/**
 * 平台接口所用的表
 */
final class UserTable {
    /** 用户表（登入用） */
    static final String USERS = UserList.TABLE;
    /** 授权令牌 */
    static final String TOKENS = "t_authorize_token";
    /** 帐套互联 */
    static final String LINKS = "s_corp_link";
    /** 二维码 */
    static final String QRCODES = "s_qrcode";

    private UserTable() {
    }

    /**
     * @return 接口的输入：调用者多以 DataRow.toDataSet() 传入（资料在第一笔），也可放在 head
     */
    static DataRow input(DataSet dataIn) {
        // A head with any fields wins. An empty dataset also falls back to its head, so a row is
        // returned in every case.
        if (dataIn.head().size() > 0 || dataIn.size() == 0)
            return dataIn.head();
        dataIn.first();
        return dataIn.current();
    }

    /**
     * 复制用户资料，不含密码
     */
    static void copyUser(DataSet target, DataRow user) {
        target.append();
        target.current().copyValues(user);
        // Password_ is removed from the appended copy after the values are copied, so the target
        // row does not keep it.
        target.current().remove("Password_");
    }

}
