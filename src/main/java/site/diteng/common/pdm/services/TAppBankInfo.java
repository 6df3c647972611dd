package site.diteng.common.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.cash.entity.BankConfigInfoEntity;
import cn.cerc.db.core.SpringBean;
import site.diteng.common.admin.services.cache.UserList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Bank and cash accounts of the corp (table scmbank).
 */
@Component
@Scope("prototype")
public class TAppBankInfo extends CustomService {

    /**
     * The accounts matching the given Code_, Name_, SearchText_ (code, name or account number),
     * Type_ (bank or cash), Used_ and Currency_, in code order, as the lines of dataOut.
     */
    public boolean Download() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "scmbank");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", getCorpNo());
        if (headIn.hasValue("Code_"))
            where.eq("Code_", headIn.getString("Code_"));
        if (headIn.hasValue("Name_") && !headIn.hasValue("SearchText_") && !headIn.getString("Name_").contains("*"))
            where.eq("Name_", headIn.getString("Name_"));
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("Code_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("Name_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("AccountNo_", text, SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("Type_"))
            where.eq("Type_", headIn.getInt("Type_"));
        if (headIn.hasValue("Used_"))
            where.eq("Used_", headIn.getInt("Used_"));
        if (headIn.hasValue("Currency_"))
            where.eq("Currency_", headIn.getString("Currency_"));
        where.build();
        query.add("order by Code_");
        query.openReadonly();
        dataOut().appendDataSet(query);
        UserList users = SpringBean.get(UserList.class);
        dataOut().first();
        while (dataOut().fetch()) {
            dataOut().setValue("AppName", users.getName(dataOut().getString("AppUser_")));
            dataOut().setValue("UpdateName", users.getName(dataOut().getString("UpdateUser_")));
        }
        dataOut().first();
        return true;
    }

    /**
     * The corp's default bank account (IsDefault_), else its first one, in the head; refused when the corp
     * has no account.
     */
    public boolean getDefBank() throws DataValidateException {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "scmbank");
        query.addWhere().eq("CorpNo_", getCorpNo()).build();
        query.add("order by IsDefault_ desc,Code_");
        query.setMaximum(1);
        query.openReadonly();
        DataValidateException.stopRun(Lang.as("没有设置默认银行账户，请先建立银行账户！"), query.eof());
        dataOut().head().copyValues(query.current());
        return true;
    }

    /** The account fields a form may set, with the GL account (AccCode_) the voucher templates post to. */
    private static final String[] FIELDS = { "Name_", "Type_", "Currency_", "AccountBank_", "AccountName_",
            "AccountNo_", "InitAmount_", "IsDefault_", "Disable_", "ShareInfo_", "ConfigClass_", "ConfigContent_",
            "Remark_", "It_", "AccCode_" };

    /**
     * Adds an account named Name_ (code Code_, else its name); refused when the name is taken.
     */
    public boolean Append() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String name = headIn.getString("Name_");
        DataValidateException.stopRun(Lang.as("账户简称不允许为空！"), Utils.isEmpty(name));
        MysqlQuery query = open(name);
        DataValidateException.stopRun(String.format(Lang.as("银行账户【%s】已存在！"), name), !query.eof());
        query.append();
        query.setValue("CorpNo_", getCorpNo());
        query.setValue("Code_", headIn.hasValue("Code_") ? headIn.getString("Code_") : name);
        query.setValue("Used_", 1);
        copyFields(headIn, query);
        query.setValue("AppUser_", getUserCode());
        query.setValue("AppDate_", new Datetime());
        query.setValue("UpdateUser_", getUserCode());
        query.setValue("UpdateDate_", new Datetime());
        query.post();
        dataOut().head().setValue("Code_", query.getString("Code_"));
        return true;
    }

    /**
     * Saves the sent fields on the account named Name_.
     */
    public boolean Modify() throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery query = find(headIn.getString("Name_"));
        query.edit();
        copyFields(headIn, query);
        query.setValue("UpdateUser_", getUserCode());
        query.setValue("UpdateDate_", new Datetime());
        query.post();
        return true;
    }

    /**
     * Deletes the account named Name_.
     */
    public boolean Delete() throws DataValidateException {
        MysqlQuery query = find(dataIn().head().getString("Name_"));
        query.delete();
        return true;
    }

    /**
     * Sets Used_ (1 in use, 2 stopped) of the account named Name_.
     */
    public boolean updateUsed() throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery query = find(headIn.getString("Name_"));
        query.edit();
        query.setValue("Used_", headIn.getInt("Used_"));
        query.setValue("UpdateUser_", getUserCode());
        query.setValue("UpdateDate_", new Datetime());
        query.post();
        return true;
    }

    /**
     * The corp's largest account index as It_ of one line; no line when the corp has no account.
     */
    public boolean maxIndex() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select max(It_) as It_ from %s", "scmbank");
        query.addWhere().eq("CorpNo_", getCorpNo()).build();
        query.openReadonly();
        if (!query.eof() && query.current().getValue("It_") != null)
            dataOut().appendDataSet(query);
        dataOut().first();
        return true;
    }

    private void copyFields(DataRow headIn, MysqlQuery query) {
        for (String field : FIELDS) {
            if (headIn.exists(field))
                query.setValue(field, headIn.getValue(field));
        }
        if (headIn.exists("ConfigClass_")) {
            DataRow config = saveConfig(query.getString("Name_"), headIn);
            query.setValue("Automatic_", config.getBoolean("automatic") ? 1 : 0);
            query.setValue("DealType_", config.getInt("dealType"));
        }
    }

    /**
     * The account's bank API config (class and JSON content), kept by account name in t_bank_config_info
     * where the payment reads it; gives the content (whether it pays automatically, through which bank).
     * No config class: the config is dropped.
     */
    private DataRow saveConfig(String name, DataRow headIn) {
        DataRow config = new DataRow().setJson(headIn.getString("ConfigContent_"));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", BankConfigInfoEntity.TABLE);
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("Name_", name).build();
        query.open();
        if (Utils.isEmpty(headIn.getString("ConfigClass_"))) {
            if (!query.eof())
                query.delete();
            config.clear();
        } else {
            if (query.eof()) {
                query.append();
                query.setValue("CorpNo_", getCorpNo());
                query.setValue("Name_", name);
            } else
                query.edit();
            query.setValue("ConfigClass_", headIn.getString("ConfigClass_"));
            query.setValue("ConfigContent_", headIn.getString("ConfigContent_"));
            query.post();
        }
        return config;
    }

    private MysqlQuery find(String name) throws DataValidateException {
        MysqlQuery query = open(name);
        DataValidateException.stopRun(String.format(Lang.as("银行账户【%s】不存在！"), name), query.eof());
        return query;
    }

    private MysqlQuery open(String name) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "scmbank");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("Name_", name).build();
        query.open();
        return query;
    }
}
