/*
 * Reads finished waybills from p_arrange_car, joined to their cargo orders, and turns each into a
 * statement-source row of type TC. open builds and runs the query and converts the rows. billed
 * and book only fix its arguments for two views: waybills already on a statement in a date range,
 * and all waybills of an object's books from a start month. The payable flag picks, at every step,
 * either the supplier code, freight amount, bill_cp_no_ and cpbillb, or the customer code, invoice
 * amount, bill_cr_no_ and crbillb.
 */
package site.diteng.common.fpl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Finished waybills (p_arrange_car) read as statement sources of type TC, for the payable side (carrier,
 * freight_amount_, bill_cp_no_) or the receivable side (the cargo order's customer, invoice_amount_, bill_cr_no_).
 */
class ArrangeCarQuery {
    /** Which waybills: not yet on a statement, on one (with the statement line's amount), or all. */
    enum Billed {
        NO, YES, ALL
    }

    /**
     * Runs one query and copies each row into a new DataSet in statement-source layout, so callers
     * get rows detached from the query.
     */
    static DataSet open(IHandle handle, boolean payable, String objCode, Datetime from, Datetime to,
            String tbNo, Billed billed) {
        // This column is reused in the select, the statement join and the billed filters, so the
        // payable and receivable sides are not mixed within one call.
        String billField = payable ? "a.bill_cp_no_" : "a.bill_cr_no_";
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select a.tb_no_,a.cargo_no_,a.arrange_date_,a.sup_code_,c.cus_code_,a.freight_amount_,");
        ds.add("a.invoice_amount_,a.num_,a.main_unit_,a.unload_pound_list_,%s as bill_no_,s.Amount_ as bill_amount_",
                billField);
        ds.add("from %s a", "p_arrange_car");
        ds.add("inner join %s c on a.cargo_no_=c.cargo_no_ and a.corp_no_=c.corp_no_", "p_cargo_order");
        // A statement line is matched by the statement number stored on the waybill plus the
        // waybill number as source, so only the line of the statement that waybill points to is
        // found. The left join keeps waybills that are on no statement.
        ds.add("left join %s s on s.CorpNo_=a.corp_no_ and s.TBNo_=%s and s.SrcNo_=a.tb_no_",
                payable ? "cpbillb" : "crbillb", billField);
        SqlWhere where = ds.addWhere();
        where.eq("a.corp_no_", handle.getCorpNo()).eq("a.delivery_status_", 4);
        // Each filter is optional and null leaves it out; BillSourceTC calls open(handle, true,
        // null, null, null, srcNo, ALL) to find one waybill by number with any supplier, date or
        // bill state.
        if (objCode != null)
            where.eq(payable ? "a.sup_code_" : "c.cus_code_", objCode);
        // Both ends are needed, otherwise no date filter applies. The range covers whole days:
        // from and to on the same day give that day's start to its end.
        if (from != null && to != null)
            where.between("a.arrange_date_", from.toDayStart(), to.toDayEnd());
        if (tbNo != null)
            where.eq("a.tb_no_", tbNo);
        // NO treats a null or empty bill number as unbilled, which matches BillSourceTC clearing
        // the field with an empty string. ALL adds no condition.
        if (billed == Billed.NO)
            where.add(String.format("(%s is null or %s='')", billField, billField));
        else if (billed == Billed.YES)
            where.add(String.format("(%s is not null and %s<>'')", billField, billField));
        where.build();
        ds.add("order by a.arrange_date_,a.tb_no_");
        ds.openReadonly();

        DataSet dataOut = new DataSet();
        while (ds.fetch()) {
            double amount = ds.getDouble(payable ? "freight_amount_" : "invoice_amount_");
            // Drives ap_is_bill_ or ar_is_bill_ below: 1 when the waybill carries a bill number,
            // else 0.
            boolean onBill = ds.current().hasValue("bill_no_");
            dataOut.append();
            dataOut.setValue("TB_", "TC");
            dataOut.setValue("TBNo_", ds.getString("tb_no_"));
            dataOut.setValue("TBDate_", ds.getDatetime("arrange_date_"));
            dataOut.setValue("TBName", Lang.as("物流运单"));
            dataOut.setValue("ManageNo_", ds.getString("cargo_no_"));
            dataOut.setValue("ObjCode_", ds.getString(payable ? "sup_code_" : "cus_code_"));
            dataOut.setValue(payable ? "SupCode_" : "CusCode_", ds.getString(payable ? "sup_code_" : "cus_code_"));
            dataOut.setValue("Num_", ds.getDouble("num_"));
            dataOut.setValue("Unit_", ds.getString("main_unit_"));
            dataOut.setValue("Tonnage_", ds.getDouble("unload_pound_list_"));
            // Amount_, AddAmount_, BillAmount_ and Amount1 all carry the waybill amount with no
            // tax or reduction. A freight amount of 500 gives 500 in each of them, and 0 in
            // TaxAmount_, ReduceAmount_ and the other amount fields.
            dataOut.setValue("Amount_", amount);
            dataOut.setValue("AddAmount_", amount);
            dataOut.setValue("ReduceAmount_", 0);
            dataOut.setValue("TaxAmount_", 0);
            dataOut.setValue("BillAmount_", amount);
            dataOut.setValue("Amount1", amount);
            dataOut.setValue("Amount2", 0);
            dataOut.setValue("Amount4", 0);
            dataOut.setValue("Amount5", 0);
            dataOut.setValue("Subject_", String.format(Lang.as("物流运单 %s"), ds.getString("tb_no_")));
            dataOut.setValue("BillNo_", ds.getString("bill_no_"));
            dataOut.setValue(payable ? "ap_is_bill_" : "ar_is_bill_", onBill ? 1 : 0);
            // The matched statement line's amount, which billed compares against Amount_.
            dataOut.setValue(payable ? "CPAmount" : "CRAmount", ds.getDouble("bill_amount_"));
            dataOut.setValue("Tax_", 0);
            dataOut.setValue("Offset_", true);
        }
        // Marks the result as successful even when no waybill matched.
        return dataOut.setOk();
    }

    /** The statement waybills of TBDate_From..TBDate_To; with IsShowDiff only those whose statement amount differs. */
    static DataSet billed(IHandle handle, boolean payable, String objCode, DataRow headIn) {
        // Only waybills that carry a bill number on the chosen side are read.
        DataSet dataOut = open(handle, payable, objCode, headIn.getDatetime("TBDate_From"),
                headIn.getDatetime("TBDate_To"), null, Billed.YES);
        // IsShowDiff has to be present and true for the filter to apply.
        if (headIn.hasValue("IsShowDiff") && headIn.getBoolean("IsShowDiff")) {
            dataOut.first();
            while (dataOut.fetch()) {
                // Rows whose statement amount equals the waybill amount are deleted, leaving the
                // differing ones. Amount_ 500 against CPAmount 480 is kept; 500 against 500 is
                // dropped.
                if (dataOut.getDouble("Amount_") == dataOut.getDouble(payable ? "CPAmount" : "CRAmount"))
                    dataOut.delete();
            }
        }
        return dataOut;
    }

    /** The waybills of an object's book: from TBDate_From's month (not before the books' first month YM_) to TBDate_To. */
    static DataSet book(IHandle handle, boolean payable, String objCode, DataRow headIn) {
        // YM_ is required: its month start is the earliest date used, and without TBDate_From the
        // range runs from there to now.
        Datetime from = headIn.getDatetime("YM_").toMonthBof();
        Datetime to = new Datetime();
        if (headIn.hasValue("TBDate_From")) {
            // TBDate_From can only move the start later, to the first of its own month. With YM_
            // in March, a TBDate_From of 10 May starts the range on 1 May, while a TBDate_From in
            // February keeps 1 March. When TBDate_From is given, TBDate_To becomes the end, and
            // open drops the date filter if TBDate_To is null.
            if (headIn.getDatetime("TBDate_From").compareTo(from) >= 0)
                from = headIn.getDatetime("TBDate_From").toMonthBof();
            to = headIn.getDatetime("TBDate_To");
        }
        // ALL returns waybills both with and without a statement.
        return open(handle, payable, objCode, from, to, null, Billed.ALL);
    }
}
