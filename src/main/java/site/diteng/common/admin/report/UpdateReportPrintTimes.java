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
 * these columns (PrintTimes_ holding a number); a table without TBNo_ (documents not kept by number)
 * counts nothing.
 */
public abstract class UpdateReportPrintTimes implements IRemotePrinter {
    private static final List<String> NUMBER_TYPES = List.of("tinyint", "smallint", "mediumint", "int", "bigint",
            "decimal");

    public void updatePrintTimes(IHandle handle, String tbNo) {
        MysqlQuery columns = new MysqlQuery(handle);
        columns.add("select lower(column_name) as Name_,lower(data_type) as Type_ from information_schema.columns");
        columns.addWhere().add("table_schema=database()").eq("lower(table_name)", getTable().toLowerCase()).build();
        columns.openReadonly();
        if (!columns.locate("Name_", "tbno_"))
            return;
        List<String> fields = new ArrayList<>();
        if (columns.locate("Name_", "printtimes_") && NUMBER_TYPES.contains(columns.getString("Type_")))
            fields.add("PrintTimes_");
        if (columns.locate("Name_", "printuser_"))
            fields.add("PrintUser_");
        if (columns.locate("Name_", "printdate_"))
            fields.add("PrintDate_");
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
}
