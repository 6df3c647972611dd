package site.diteng.common.hr.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Staff of the corp (table phr).
 */
@Component
@Scope("prototype")
public class SvrStaffMan extends CustomService {

    /**
     * The staff member Code_ (name, department, bank account...) in the head of dataOut; refused when
     * the code does not exist.
     */
    public boolean download() {
        String code = dataIn().head().getString("Code_");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "phr");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        query.openReadonly();
        if (query.eof())
            return fail(String.format(Lang.as("员工 %s 不存在"), code));
        dataOut().head().copyValues(query.current());
        return true;
    }

    /** The staff of the corp, filtered by SearchText_ (code or name), as the lines of dataOut. */
    public boolean search() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "phr");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", getCorpNo());
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("Code_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("Name_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        query.add("order by Code_");
        query.openReadonly();
        dataOut().appendDataSet(query);
        dataOut().first();
        return true;
    }
}
