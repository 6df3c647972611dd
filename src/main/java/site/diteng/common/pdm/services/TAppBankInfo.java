package site.diteng.common.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.DataValidateException;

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
        if (headIn.exists("Type_") && headIn.getValue("Type_") != null)
            where.eq("Type_", headIn.getInt("Type_"));
        if (headIn.exists("Used_") && headIn.getValue("Used_") != null)
            where.eq("Used_", headIn.getInt("Used_"));
        if (headIn.hasValue("Currency_"))
            where.eq("Currency_", headIn.getString("Currency_"));
        where.build();
        query.add("order by Code_");
        query.openReadonly();
        dataOut().appendDataSet(query);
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
}
