package site.diteng.common.crm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Customer master data of the crm module (table CusInfo).
 */
@Component
@Scope("prototype")
public class TAppCusInfo extends CustomService {

    /**
     * One customer of the current corp by Code_, every column in the head of dataOut.
     */
    public boolean DownloadSingle() {
        DataRow headIn = dataIn().head();
        String code = headIn.getString("Code_");
        if (Utils.isEmpty(code))
            return fail(Lang.as("客户代码不允许为空"));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "CusInfo");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", getCorpNo()).eq("Code_", code);
        where.build();
        query.openReadonly();
        if (query.eof())
            return fail(String.format(Lang.as("客户代码 %s 不存在"), code));
        dataOut().head().copyValues(query.current());
        return true;
    }
}
