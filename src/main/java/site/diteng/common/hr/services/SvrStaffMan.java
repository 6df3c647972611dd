package site.diteng.common.hr.services;

import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.services.MasterDataService;

/**
 * Staff of the corp (table phr).
 */
@Component
@Scope("prototype")
public class SvrStaffMan extends MasterDataService {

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
        return searchByText("phr", "Name_");
    }
}
