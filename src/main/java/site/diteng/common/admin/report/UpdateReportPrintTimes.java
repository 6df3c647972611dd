package site.diteng.common.admin.report;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * A printer whose documents count their prints: each print adds one to PrintTimes_ of the document
 * in its table and records who printed it and when.
 */
public abstract class UpdateReportPrintTimes implements IRemotePrinter {

    public void updatePrintTimes(IHandle handle, String tbNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select UID_,PrintTimes_,PrintUser_,PrintDate_ from %s", getTable());
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo);
        where.build();
        query.open();
        if (query.eof())
            return;
        query.edit();
        query.setValue("PrintTimes_", query.getInt("PrintTimes_") + 1);
        query.setValue("PrintUser_", handle.getUserCode());
        query.setValue("PrintDate_", new Datetime());
        query.post();
    }
}
