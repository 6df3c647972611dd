/*
 * searchFinance checks the year and document type, then calls sum twice into the same dataOut:
 * once for statements into num fields, once for cash into back_num fields. Rows are shared by
 * object code, so an object with only cash still gets a row. sum adds effective rows (Status_ 1)
 * of the year, grouped by object and month, to the matching month cell and total.
 */
package site.diteng.common.trade.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/**
 * Yearly reports of statements: for CR the effective receivable statements (crbillh) and the posted receipts
 * (ARCashH), for CP the payable statements (cpbillh) and the payments (APCashH), by customer or supplier and
 * month (num1_ .. num12_, total_num_ the statements; back_num1_ .. back_num12_, total_back_num_ the cash).
 */
@Component
@Scope("prototype")
public class SvrYearReport extends CustomService {

    public boolean searchFinance() throws DataValidateException {
        DataRow head = dataIn().head();
        int year = head.getInt("year_");
        String tb = head.getString("tb_");
        // A missing year reads as zero and stops the run, as does a negative one.
        DataValidateException.stopRun(Lang.as("统计年度不允许为空！"), year <= 0);
        DataSet dataOut = dataOut();
        if ("CR".equals(tb)) {
            sum(dataOut, "crbillh", "CusCode_", "cusinfo", "num", true);
            sum(dataOut, "ARCashH", "ObjCode_", "cusinfo", "back_num", true);
        } else if ("CP".equals(tb)) {
            // Payable statements are summed with hasSales false, so the SalesCode_ filter is
            // ignored for them; the other three tables apply it.
            sum(dataOut, "cpbillh", "SupCode_", "supinfo", "num", false);
            sum(dataOut, "APCashH", "ObjCode_", "supinfo", "back_num", true);
        } else {
            // Any other tb fails before anything is summed.
            return fail(String.format(Lang.as("不支持的单别：%s"), tb));
        }
        // Rows are appended in the order they arrive from the two passes, so they are sorted once
        // both passes are done.
        dataOut.setSort("obj_code_");
        dataOut.first();
        return true;
    }

    /** Adds the effective amounts of table by object and month of the year to the rows of dataOut as prefixN_. */
    private void sum(DataSet dataOut, String table, String objField, String objTable, String prefix,
            boolean hasSales) {
        DataRow head = dataIn().head();
        int year = head.getInt("year_");
        MysqlQuery query = new MysqlQuery(this);
        // max(ShortName_) gives one name per group; it is null when the object has no record in
        // the joined table.
        query.add("select h.%s as obj_code_,max(o.ShortName_) as obj_name_,month(h.TBDate_) as month_,", objField);
        query.add("sum(h.Amount_) as amount_ from %s h", table);
        query.add("left join %s o on o.CorpNo_=h.CorpNo_ and o.Code_=h.%s", objTable, objField);
        SqlWhere where = query.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.Status_", 1);
        where.gte("h.TBDate_", String.format("%d-01-01", year)).lt("h.TBDate_", String.format("%d-01-01", year + 1));
        if (!Utils.isEmpty(head.getString("Code_")))
            where.eq("h." + objField, head.getString("Code_"));
        if (hasSales && !Utils.isEmpty(head.getString("SalesCode_")))
            where.eq("h.SalesCode_", head.getString("SalesCode_"));
        if (!Utils.isEmpty(head.getString("CusType_")))
            where.eq("o.CusType_", head.getString("CusType_"));
        if (!Utils.isEmpty(head.getString("searchArea")))
            where.like("o.SalesArea_", head.getString("searchArea"), SqlWhere.LinkOptionEnum.Right);
        where.build();
        query.add("group by h.%s,month(h.TBDate_)", objField);
        query.openReadonly();
        while (query.fetch()) {
            // locate finds a row made by the earlier pass. A new row gets all 24 month cells and
            // both totals set to zero, so the later additions never start from null and unused
            // cells show 0.
            if (!dataOut.locate("obj_code_", query.getString("obj_code_"))) {
                dataOut.append();
                dataOut.setValue("obj_code_", query.getString("obj_code_"));
                dataOut.setValue("obj_name_", query.getString("obj_name_"));
                for (int i = 1; i <= 12; i++) {
                    dataOut.setValue(String.format("num%d_", i), 0);
                    dataOut.setValue(String.format("back_num%d_", i), 0);
                }
                dataOut.setValue("total_num_", 0);
                dataOut.setValue("total_back_num_", 0);
            }
            // The cell name comes from the prefix and the month, e.g. prefix back_num with month 3
            // gives back_num3_, and its total is total_back_num_.
            String field = String.format("%s%d_", prefix, query.getInt("month_"));
            // The amount is added rather than set, so this pass adds onto whatever earlier rows
            // already hold in the cell.
            dataOut.setValue(field, dataOut.getDouble(field) + query.getDouble("amount_"));
            dataOut.setValue("total_" + prefix + "_", dataOut.getDouble("total_" + prefix + "_") + query.getDouble("amount_"));
        }
    }
}
