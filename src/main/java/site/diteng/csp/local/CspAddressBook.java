/*
 * Implements the address book search over the user table of the caller's corp. Only the colleague
 * type is served, and any other requested type returns an empty successful result. Users are read
 * in Code_ order and filtered in memory by the search text. Each match becomes a contact row
 * stamped with the corp number, the corp's short name and the imported source.
 */
package site.diteng.csp.local;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.my.entity.AddressBookEntity;
import site.diteng.csp.api.ApiAddressBook;

/**
 * 通讯录接口：公司同事为同帐套的用户（按姓名、帐号或手机查找）
 */
@Component
public class CspAddressBook implements ApiAddressBook {

    @Override
    public DataSet search(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        int colleague = AddressBookEntity.AddressBookType.公司同事.ordinal();
        // A missing type counts as colleagues, while a type equal to any other category's ordinal
        // returns OK with no rows.
        if (headIn.hasValue("type") && headIn.getInt("type") != colleague)
            return dataOut.setOk();
        String search = headIn.getString("search");
        // The short name is read once and put on every row.
        String corpName = SpringBean.get(OurInfoList.class).getShortName(handle.getCorpNo());
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", UserTable.USERS);
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.add("order by Code_");
        query.openReadonly();
        for (DataRow row : query.records()) {
            // Substring match on name, code or mobile, case sensitive as String.contains is. An
            // empty search keeps every user.
            if (!search.isEmpty() && !row.getString("Name_").contains(search) && !row.getString("Code_").contains(search)
                    && !row.getString("Mobile_").contains(search))
                continue;
            dataOut.append();
            dataOut.setValue("corp_no_", handle.getCorpNo());
            dataOut.setValue("type_", colleague);
            dataOut.setValue("user_code_", row.getString("Code_"));
            dataOut.setValue("account_id_", row.getString("UID_"));
            dataOut.setValue("source_", AddressBookEntity.Source.引入.ordinal());
            dataOut.setValue("name_", row.getString("Name_"));
            dataOut.setValue("corp_name_", corpName);
            dataOut.setValue("contact_", row.getString("Mobile_"));
            dataOut.setValue("remark_", "");
        }
        return dataOut.setOk();
    }

}
