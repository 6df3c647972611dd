package site.diteng.common.admin.report;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * A printer whose documents count their prints: each print adds one to PrintTimes_ of the document
 * in its table and records who printed it and when (PrintUser_, PrintDate_), as far as the table has
 * these columns; a table without TBNo_ (documents not kept by number) counts nothing.
 */
public abstract class UpdateReportPrintTimes implements IRemotePrinter {

    public void updatePrintTimes(IHandle handle, String tbNo) {
        List<String> columns = columns(handle);
        if (!columns.contains("tbno_"))
            return;
        List<String> fields = new ArrayList<>();
        for (String field : new String[] { "PrintTimes_", "PrintUser_", "PrintDate_" }) {
            if (columns.contains(field.toLowerCase()))
                fields.add(field);
        }
        if (fields.isEmpty())
            return;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select UID_,%s from %s", String.join(",", fields), getTable());
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo);
        where.build();
        query.open();
        if (query.eof())
            return;
        query.edit();
        if (fields.contains("PrintTimes_"))
            query.setValue("PrintTimes_", query.getInt("PrintTimes_") + 1);
        if (fields.contains("PrintUser_"))
            query.setValue("PrintUser_", handle.getUserCode());
        if (fields.contains("PrintDate_"))
            query.setValue("PrintDate_", new Datetime());
        query.post();
    }

    /** The columns of the table, in lower case. */
    private List<String> columns(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select column_name as Name_ from information_schema.columns");
        query.addWhere().add("table_schema=database()").eq("lower(table_name)", getTable().toLowerCase()).build();
        query.openReadonly();
        List<String> result = new ArrayList<>();
        while (query.fetch())
            result.add(query.getString("Name_").toLowerCase());
        return result;
    }
}
