/*
 * Both service methods read tb_no_ from the input head and load the matching p_reimburse_h row of
 * the current company through open. If no row exists they fail with a message. Otherwise they edit
 * that row in place and stamp update_user_ and update_time_ before posting. modifyStatus copies
 * only the fields sent and returns the saved row; modify replaces the remark and returns nothing
 * but success.
 */
package site.diteng.common.cargo.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

/**
 * Drivers' expense reimbursements (table p_reimburse_h; tb_status_ 7 in sign-off, 2 passed, 3 refused):
 * what their sign-off writes back.
 */
@Component
@Scope("prototype")
public class SvrPReimburse extends CustomService {

    /** Writes the sign-off result of the document: tb_status_, status_ and the payee codes. */
    public boolean modifyStatus() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = open(headIn.getString("tb_no_"));
        if (query.eof())
            return fail(String.format(Lang.as("司机费用报销单 %s 不存在！"), headIn.getString("tb_no_")));
        query.edit();
        // A field is copied only when it is both in the input and in the table. An input that
        // omits status_ therefore leaves the stored status as it was, and an unknown field is
        // dropped silently.
        for (String field : new String[] { "tb_status_", "status_", "pay_to_code_0", "pay_to_code_1" }) {
            if (headIn.exists(field) && query.fields().exists(field))
                query.setValue(field, headIn.getValue(field));
        }
        query.setValue("update_user_", getUserCode());
        query.setValue("update_time_", new Datetime());
        query.post();
        // The caller gets the posted row back, including the new update stamps.
        dataOut().head().copyValues(query.current());
        return true;
    }

    /** Keeps the remark of the document; check marks it as the refusal reason of its sign-off. */
    public boolean modify() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = open(headIn.getString("tb_no_"));
        if (query.eof())
            return fail(String.format(Lang.as("司机费用报销单 %s 不存在！"), headIn.getString("tb_no_")));
        String remark = headIn.getString("remark_");
        // The prefix is added only when check is true and the remark is not empty. An empty remark
        // is stored as given, even when check is set.
        if (headIn.getBoolean("check") && !Utils.isEmpty(remark))
            remark = String.format(Lang.as("拒签原因：%s"), remark);
        query.edit();
        query.setValue("remark_", remark);
        query.setValue("update_user_", getUserCode());
        query.setValue("update_time_", new Datetime());
        query.post();
        return true;
    }

    /**
     * Selects every column so that modifyStatus can test which of its fields the table has.
     */
    private MysqlQuery open(String tbNo) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "p_reimburse_h");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", getCorpNo()).eq("tb_no_", tbNo);
        where.build();
        query.open();
        return query;
    }
}
