/*
 * Reads and edits the user table for the platform user API. modify updates one user from the head
 * fields that also exist in the table. listUsers and userList read the caller's corp with optional
 * filters. getUserInfoByCorpCodeAndPhone opens a temporary session on a given corp to find users
 * by mobile. Inputs are read through UserTable.input, and output rows are built by
 * UserTable.copyUser.
 */
package site.diteng.csp.local;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SimpleSession;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.csp.api.ApiUserInfo;

/**
 * 用户资料接口：读写用户表
 */
@Component
public class CspUserInfo implements ApiUserInfo {

    @Override
    public DataSet modify(IHandle handle, DataSet dataIn) {
        DataRow head = UserTable.input(dataIn);
        DataSet dataOut = new DataSet();
        String code = head.getString("Code_");
        if (Utils.isEmpty(code))
            return dataOut.setMessage(Lang.as("用户代码不允许为空！")).setState(0);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", UserTable.USERS);
        // The lookup is by Code_ alone and is not limited to the caller's corp.
        query.addWhere().eq("Code_", code).build();
        query.open();
        if (query.eof())
            return dataOut.setMessage(String.format(Lang.as("用户 %s 不存在"), code)).setState(0);
        query.edit();
        // Copies every head field the table also has, except Code_ and UID_, which stay unchanged.
        // For example, a head with Code_, Name_ and a field the table lacks changes only Name_.
        for (FieldMeta meta : head.fields()) {
            String field = meta.code();
            if (!"Code_".equals(field) && !"UID_".equals(field) && query.fields().exists(field))
                query.setValue(field, head.getValue(field));
        }
        query.post();
        dataOut.head().copyValues(query.current());
        // Password_ is dropped from the echoed row.
        dataOut.head().remove("Password_");
        return dataOut.setOk();
    }

    @Override
    public DataSet getUserInfoByCorpCodeAndPhone(IHandle handle, DataSet dataIn) {
        DataRow head = UserTable.input(dataIn);
        DataSet dataOut = new DataSet();
        String corpNo = head.getString("CorpNo_");
        String mobile = head.getString("Mobile_");
        if (Utils.isEmpty(corpNo) || Utils.isEmpty(mobile))
            return dataOut.setMessage(Lang.as("帐套与手机号码不允许为空！")).setState(0);
        // A session on the target corp with the caller's user code, closed in finally even when
        // the query throws.
        SimpleSession session = new SimpleSession(corpNo, handle.getUserCode());
        try {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            query.add("select * from %s", UserTable.USERS);
            query.addWhere().eq("CorpNo_", corpNo).build();
            query.add("order by Code_");
            query.openReadonly();
            for (DataRow row : query.records()) {
                // Mobile must match exactly, and every user with that number is returned.
                if (mobile.equals(row.getString("Mobile_"))) {
                    UserTable.copyUser(dataOut, row);
                }
            }
        } finally {
            session.close();
        }
        return dataOut.setOk();
    }

    @Override
    public DataSet listUsers(IHandle handle, DataSet dataIn) {
        DataRow head = UserTable.input(dataIn);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", UserTable.USERS);
        SqlWhere where = query.addWhere().eq("CorpNo_", handle.getCorpNo());
        // intValue accepts an enum or a number, so an enum constant at position 1 filters Enabled_
        // = 1.
        if (head.hasValue("Enabled_"))
            where.eq("Enabled_", intValue(head, "Enabled_"));
        // The boolean SuperUser_ becomes 1 or 0 for the comparison.
        if (head.hasValue("SuperUser_"))
            where.eq("SuperUser_", head.getBoolean("SuperUser_") ? 1 : 0);
        where.build();
        query.add("order by Code_");
        query.openReadonly();
        String text = head.getString("SearchText_");
        int max = head.getInt("MaxRecord_");
        DataSet dataOut = new DataSet();
        // A MaxRecord_ of 0 or less means no limit. The limit counts copied rows, so 5 stops once
        // five matches are in dataOut.
        for (DataRow row : query.records()) {
            if (max > 0 && dataOut.size() >= max)
                break;
            // The search text matches code or name only, as a case-sensitive substring.
            if (Utils.isEmpty(text) || row.getString("Code_").contains(text) || row.getString("Name_").contains(text)) {
                UserTable.copyUser(dataOut, row);
            }
        }
        return dataOut.setOk();
    }

    @Override
    public DataSet userList(IHandle handle, DataSet dataIn) {
        DataRow head = UserTable.input(dataIn);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", UserTable.USERS);
        // Same query as listUsers but without search text, the super-user filter or a limit.
        SqlWhere where = query.addWhere().eq("CorpNo_", handle.getCorpNo());
        if (head.hasValue("Enabled_"))
            where.eq("Enabled_", intValue(head, "Enabled_"));
        where.build();
        query.add("order by Code_");
        query.openReadonly();
        DataSet dataOut = new DataSet();
        for (DataRow row : query.records())
            UserTable.copyUser(dataOut, row);
        return dataOut.setOk();
    }

    /** 栏位值为枚举时取其序号 */
    private static int intValue(DataRow row, String field) {
        Object value = row.getValue(field);
        // An enum value gives its ordinal, and any other value is read with getInt.
        return value instanceof Enum<?> item ? item.ordinal() : row.getInt(field);
    }

}
