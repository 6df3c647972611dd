package site.diteng.common.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.services.TranStatusService;

/**
 * Bills of material of the pdm module (BOMH head, BOMB the products it applies to).
 */
@Component
@Scope("prototype")
public class TAppBOM extends TranStatusService {

    /**
     * One bill of material (TBNo_): its head, and the products it applies to as the lines.
     */
    public boolean DownloadBOMH_B() {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo))
            return fail(Lang.as("单号不允许为空"));
        MysqlQuery head = new MysqlQuery(this);
        head.add("select * from %s", "BOMH");
        SqlWhere where = head.addWhere();
        where.eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo);
        where.build();
        head.openReadonly();
        if (head.eof())
            return fail(String.format(Lang.as("BOM %s 不存在"), tbNo));
        dataOut().head().copyValues(head.current());
        MysqlQuery body = new MysqlQuery(this);
        body.add("select * from %s", "BOMB");
        SqlWhere whereB = body.addWhere();
        whereB.eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo);
        whereB.build();
        body.openReadonly();
        while (body.fetch()) {
            dataOut().append();
            dataOut().current().copyValues(body.current());
        }
        dataOut().first();
        return true;
    }

    /**
     * Status of a bill of material after its sign-off.
     */
    public boolean update_status() {
        return updateStatus("BOMH", false);
    }
}
