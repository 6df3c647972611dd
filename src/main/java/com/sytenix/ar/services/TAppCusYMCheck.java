/*
 * Builds a month-range receivable statement for each customer of the corp. The customers are
 * selected first, filtered, ordered by code and capped in number. Then, for each customer,
 * separate queries over ARAPamount sum the movements of three windows: the asked range, the month
 * before YMFrom, and January of YMTo's year through YMTo. Further queries read the opening and end
 * balances and the latest effective sale date. put maps each window's sums onto output columns by
 * a prefix, so every customer costs five queries after the customer list.
 */
package com.sytenix.ar.services;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import site.diteng.common.admin.entity.TBStatusEnum;

/**
 * Receivables of the customers by month (ARAPamount, TB_ AR): for YMFrom..YMTo, the month before it and
 * the year up to YMTo, what went out (AddAmount_), came in (ActualAmount_), came back (BackAmount_) and
 * was reduced (AdjAmount_); the debt before YMFrom and at the end of YMTo; the last sale (BC) date.
 */
@Component
@Scope("prototype")
public class TAppCusYMCheck extends CustomService {

    /**
     * YMFrom must be year-month text that becomes a date when "01" is appended. YMTo needs at
     * least four characters, because its first four are taken as the year.
     */
    public boolean getCusYMDetailed_new() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String ymFrom = headIn.getString("YMFrom");
        String ymTo = headIn.getString("YMTo");
        DataValidateException.stopRun(Lang.as("起始年月不允许为空！"), Utils.isEmpty(ymFrom));
        DataValidateException.stopRun(Lang.as("截止年月不允许为空！"), Utils.isEmpty(ymTo));

        MysqlQuery cus = new MysqlQuery(this);
        cus.add("select * from %s", "cusinfo");
        SqlWhere where = cus.addWhere();
        where.eq("CorpNo_", getCorpNo());
        // The search text may match any one of code, short name or full name.
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("Code_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("ShortName_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("Name_", text, SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("SalesCode_"))
            where.eq("SalesCode_", headIn.getString("SalesCode_"));
        if (headIn.hasValue("OutUPLevel_"))
            where.eq("OutUPLevel_", headIn.getInt("OutUPLevel_"));
        if (headIn.hasValue("CusType_"))
            where.eq("CusType_", headIn.getString("CusType_"));
        where.build();
        cus.add("order by Code_");
        // A MaxRecord_ that is not above zero caps the list at 500 customers.
        cus.setMaximum(headIn.getInt("MaxRecord_") > 0 ? headIn.getInt("MaxRecord_") : 500);
        cus.openReadonly();

        // The month before the range, e.g. YMFrom 202403 gives 20240301, then 202402; YMFrom
        // 202401 crosses the year to 202312.
        String lastMonth = new Datetime(ymFrom + "01").inc(Datetime.DateType.Month, -1).getYearMonth();
        // The year window starts at January of YMTo's year, e.g. YMTo 202406 gives 202401. If
        // YMFrom lies in an earlier year, the Year sums still begin in YMTo's year.
        String yearFrom = ymTo.substring(0, 4) + "01";
        DataSet out = dataOut();
        for (cus.first(); cus.fetch();) {
            String code = cus.getString("Code_");
            out.append();
            // Each output row starts as a full copy of the customer record, and the amount columns
            // are added onto it.
            out.copyRecord(cus.current());
            DataRow range = sum(code, ymFrom, ymTo);
            DataRow last = sum(code, lastMonth, lastMonth);
            DataRow year = sum(code, yearFrom, ymTo);
            // The opening balance comes only from the YMFrom month and the end balance only from
            // the YMTo month, each through its own query.
            out.setValue("InitAmount_", amountOf(code, ymFrom, "InitAmount_"));
            out.setValue("EndAmount_", amountOf(code, ymTo, "EndAmount_"));
            // The empty prefix writes Amount_, ARAmount_, AGAmount_ and RABAmount_. "LastMonth"
            // writes LastMonthOutAmount_, LastMonthARAmount_ and so on.
            put(out, "", range);
            put(out, "LastMonth", last);
            put(out, "Year", year);
            out.setValue("LastBCDate_", lastSaleDate(code));
        }
        out.first();
        return true;
    }

    /**
     * With no prefix, the added amount lands in Amount_; otherwise it goes to prefix plus
     * OutAmount_. The other three columns always use prefix plus a fixed suffix.
     */
    private void put(DataSet out, String prefix, DataRow row) {
        out.setValue(prefix.isEmpty() ? "Amount_" : prefix + "OutAmount_", row.getDouble("AddAmount_"));
        out.setValue(prefix + "ARAmount_", row.getDouble("ActualAmount_"));
        out.setValue(prefix + "AGAmount_", row.getDouble("BackAmount_"));
        out.setValue(prefix + "RABAmount_", row.getDouble("AdjAmount_"));
    }

    /**
     * Between includes both ends, so passing the same month twice, as for the month before, sums
     * just that month. With no group by, the query yields a single row even when nothing matches.
     */
    private DataRow sum(String cusCode, String ymFrom, String ymTo) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select sum(AddAmount_) as AddAmount_,sum(ActualAmount_) as ActualAmount_,"
                + "sum(BackAmount_) as BackAmount_,sum(AdjAmount_) as AdjAmount_ from %s", "ARAPamount");
        query.addWhere()
                .eq("CorpNo_", getCorpNo())
                .eq("ObjCode_", cusCode)
                .in("TB_", List.of("AR"))
                .between("YM_", ymFrom, ymTo)
                .build();
        query.openReadonly();
        return query.current();
    }

    /**
     * The field is placed into the SQL text as a column name; the callers here pass only
     * InitAmount_ or EndAmount_. The sum adds every AR row of that customer and month, for example
     * one row per currency.
     */
    private double amountOf(String cusCode, String ym, String field) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select sum(%s) as Amount_ from %s", field, "ARAPamount");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("ObjCode_", cusCode).eq("TB_", "AR").eq("YM_", ym).build();
        query.openReadonly();
        return query.getDouble("Amount_");
    }

    /**
     * Takes the latest TBDate_ among the customer's sale (BC) documents whose Status_ equals the
     * ordinal of the effective status.
     */
    private String lastSaleDate(String cusCode) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select max(TBDate_) as TBDate_ from %s", "TranB1H");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("CusCode_", cusCode).eq("TB_", "BC").eq("Status_", TBStatusEnum.已生效.ordinal()).build();
        query.openReadonly();
        // When the customer has no such sale, max yields null and the result is an empty string.
        return query.getValue("TBDate_") == null ? "" : query.getFastDate("TBDate_").toString();
    }
}
