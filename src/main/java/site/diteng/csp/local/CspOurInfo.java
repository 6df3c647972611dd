/*
 * Stores and reads authorization tokens in the token table. appendERPToken writes a new row with a
 * fresh GUID-based token and returns that token in the head. downloadERPToken returns the rows
 * matching corp, user and machine. Both use the caller's corp when CorpNo_ is absent.
 */
package site.diteng.csp.local;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.csp.api.ApiOurInfo;

/**
 * 授权令牌接口：令牌存于 t_authorize_token，长期有效直到删除
 */
@Component
public class CspOurInfo implements ApiOurInfo {

    @Override
    public DataSet appendERPToken(IHandle handle, DataSet dataIn) {
        DataRow head = UserTable.input(dataIn);
        DataSet dataOut = new DataSet();
        String corpNo = head.hasValue("CorpNo_") ? head.getString("CorpNo_") : handle.getCorpNo();
        // Both the user code and the machine code are required, and a missing one fails with state
        // 0 before anything is written.
        String userCode = head.getString("UserCode_");
        if (Utils.isEmpty(userCode) || Utils.isEmpty(head.getString("MachineCode_")))
            return dataOut.setMessage(Lang.as("用户代码与设备代码不允许为空！")).setState(0);
        // Removing every character that is not a letter or digit strips any separators from the
        // GUID.
        String token = Utils.newGuid().replaceAll("[^0-9A-Za-z]", "");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", UserTable.TOKENS);
        // The query on the newly generated token only opens the table for writing; the row is then
        // appended and built from the head values.
        query.addWhere().eq("Token_", token).build();
        query.open();
        query.append();
        query.setValue("CorpNo_", corpNo);
        query.setValue("UserCode_", userCode);
        query.setValue("MachineCode_", head.getString("MachineCode_"));
        query.setValue("Computer_", head.getString("Computer_"));
        query.setValue("Permissions_", head.getString("Permissions_"));
        query.setValue("Remark_", head.getString("Remark_"));
        query.setValue("Token_", token);
        query.setValue("CreateTime_", new Datetime());
        query.post();
        // The token is returned in the head, not as a row.
        dataOut.head().setValue("Token_", token);
        return dataOut.setOk();
    }

    @Override
    public DataSet downloadERPToken(IHandle handle, DataSet dataIn) {
        DataRow head = UserTable.input(dataIn);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CorpNo_,UserCode_,MachineCode_,Computer_,Permissions_,Remark_,Token_,CreateTime_ from %s",
                UserTable.TOKENS);
        // All three keys are applied every time: an absent UserCode_ or MachineCode_ is still
        // compared by its getString value rather than dropped.
        query.addWhere()
                .eq("CorpNo_", head.hasValue("CorpNo_") ? head.getString("CorpNo_") : handle.getCorpNo())
                .eq("UserCode_", head.getString("UserCode_"))
                .eq("MachineCode_", head.getString("MachineCode_"))
                .build();
        query.openReadonly();
        DataSet dataOut = new DataSet();
        dataOut.appendDataSet(query);
        return dataOut.setOk();
    }

}
