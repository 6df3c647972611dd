package site.diteng.common.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.services.MasterDataService;

/**
 * Departments of the corp (table dept).
 */
@Component
@Scope("prototype")
public class TAppDept extends MasterDataService {

    /** One department by Code_, in the head of dataOut and as its one row. */
    public boolean Download() {
        if (!downloadSingle())
            return false;
        dataOut().append().copyRecord(dataOut().head());
        return true;
    }

    /** One department by Code_, in the head of dataOut. */
    public boolean downloadSingle() {
        String code = dataIn().head().getString("Code_");
        if (Utils.isEmpty(code))
            return fail(Lang.as("部门代码不允许为空"));
        MysqlQuery query = open(code);
        if (query.eof())
            return fail(String.format(Lang.as("部门代码 %s 不存在"), code));
        dataOut().head().copyValues(query.current());
        return true;
    }

    /** The departments of the corp, filtered by SearchText_ (code or name), as the lines of dataOut. */
    public boolean Search() {
        return searchByText("dept", "Name_");
    }

    /**
     * Adds a department by name (Name_) under the code after the highest D-plus-digits one (D0001,
     * D0002, ...); the new code is in the head of dataOut (Code_).
     */
    public boolean Append() {
        DataRow headIn = dataIn().head();
        String name = headIn.getString("Name_");
        if (Utils.isEmpty(name))
            return fail(Lang.as("部门名称不允许为空"));
        String code = nextCode("dept", 'D', 4);
        MysqlQuery query = open(code);
        query.append();
        query.setValue("CorpNo_", getCorpNo());
        query.setValue("Code_", code);
        query.setValue("Name_", name);
        query.setValue("ShortName_", name);
        query.post();
        dataOut().head().setValue("Code_", code);
        return true;
    }

    private MysqlQuery open(String code) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "dept");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", getCorpNo()).eq("Code_", code);
        where.build();
        query.open();
        return query;
    }
}
