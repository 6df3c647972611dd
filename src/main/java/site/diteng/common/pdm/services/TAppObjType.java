package site.diteng.common.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Accounting object types (table objtype): a child's code is its parent's code plus four digits.
 */
@Component
@Scope("prototype")
public class TAppObjType extends CustomService {

    /**
     * Adds the type Name_ under PCode_ with the next free code and returns it in the head (Code_).
     * When the name already exists under that parent, IgnoreError returns its code, else it is refused.
     */
    public boolean Append() {
        DataRow headIn = dataIn().head();
        String pcode = headIn.getString("PCode_");
        String name = headIn.getString("Name_");
        if (Utils.isEmpty(name))
            return fail(Lang.as("对象类别名称不允许为空"));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "objtype");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", getCorpNo()).like("Code_", pcode, SqlWhere.LinkOptionEnum.Right);
        where.build();
        query.add("order by Code_");
        query.open();
        int next = 1;
        while (query.fetch()) {
            String code = query.getString("Code_");
            if (code.length() != pcode.length() + 4)
                continue;
            if (name.equals(query.getString("Name_"))) {
                if (!headIn.getBoolean("IgnoreError"))
                    return fail(String.format(Lang.as("对象类别 %s 已存在"), name));
                dataOut().head().setValue("Code_", code);
                return true;
            }
            next = Math.max(next, Utils.strToIntDef(code.substring(pcode.length()), 0) + 1);
        }
        String code = pcode + String.format("%04d", next);
        query.append();
        query.setValue("CorpNo_", getCorpNo());
        query.setValue("Code_", code);
        query.setValue("Name_", name);
        query.setValue("ShortName_", name);
        query.setValue("Remark_", headIn.getString("Remark_"));
        query.post();
        dataOut().head().setValue("Code_", code);
        return true;
    }
}
