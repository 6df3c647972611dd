/*
 * Resolves a login token to its corp and user through the token table, and adds the user's name
 * from the user cache. An empty token fails with state 0. An unknown token returns success with no
 * rows, so callers must check for a row rather than the state.
 */
package site.diteng.csp.local;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.csp.api.ApiCurrentUser;

/**
 * 按授权令牌找用户
 */
@Component
public class CspCurrentUser implements ApiCurrentUser {

    @Override
    public DataSet getByToken(IHandle handle, DataSet dataIn) {
        String token = UserTable.input(dataIn).getString("LoginID_");
        DataSet dataOut = new DataSet();
        // Only the empty check fails, and every other outcome ends in setOk.
        if (Utils.isEmpty(token))
            return dataOut.setMessage(Lang.as("令牌不允许为空！")).setState(0);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CorpNo_,UserCode_ from %s", UserTable.TOKENS);
        query.addWhere().eq("Token_", token).build();
        query.openReadonly();
        if (!query.eof()) {
            dataOut.append();
            dataOut.setValue("CorpNo_", query.getString("CorpNo_"));
            dataOut.setValue("UserCode_", query.getString("UserCode_"));
            dataOut.setValue("UserName_", SpringBean.get(UserList.class).getName(query.getString("UserCode_")));
            // Any token that is found is reported as live with Viability_ 1, and no expiry is
            // checked here.
            dataOut.setValue("Viability_", 1);
        }
        return dataOut.setOk();
    }

}
