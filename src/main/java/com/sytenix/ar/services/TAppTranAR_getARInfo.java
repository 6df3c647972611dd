/*
 * Builds the receivable balance table for a service that owns it, not as a service of its own.
 * init must run first to set the owner, whose dataIn head is read and whose dataOut is filled.
 * execute sums the range's ARAPamount rows per customer, joined to cusinfo under the optional
 * filters. It then reads three balance sets, for the opening month, the end month and January, and
 * merges them into each customer row by locate. tbFilter is shared, so the sums and the balances
 * cover the same document types.
 */
package com.sytenix.ar.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/**
 * 应收余额表: per customer, the sums of the months YMFrom_..YMTo_ of ARAPamount (TB_ AR and AS, or the one
 * asked), with the opening balance of YMFrom_, the end balance of YMTo_ (each also split into receivable
 * and prepaid) and the opening of January.
 */
@Component
@Scope("prototype")
public class TAppTranAR_getARInfo {
    /**
     * Supplies the corp number, the query context and the input and output datasets; it is set by
     * init.
     */
    private CustomService owner;
    /**
     * When true, both YMFrom_ and YMTo_ are required.
     */
    private boolean checkYM;

    public void init(CustomService owner, boolean checkYM) {
        this.owner = owner;
        this.checkYM = checkYM;
    }

    public boolean execute() throws DataValidateException {
        DataRow headIn = owner.dataIn().head();
        DataValidateException.stopRun(Lang.as("未收到需要查找的起始年月！"), checkYM && !headIn.hasValue("YMFrom_"));
        DataValidateException.stopRun(Lang.as("未收到需要查找的截止年月！"), checkYM && !headIn.hasValue("YMTo_"));
        // Without checkYM, a missing YMFrom_ becomes the current month and a missing YMTo_ becomes
        // YMFrom_, giving a single-month report.
        String ymFrom = headIn.hasValue("YMFrom_") ? headIn.getString("YMFrom_") : new FastDate().getYearMonth();
        String ymTo = headIn.hasValue("YMTo_") ? headIn.getString("YMTo_") : ymFrom;
        String currency = headIn.getString("Currency_");

        BuildQuery builder = new BuildQuery(owner);
        builder.byField("a.CorpNo_", owner.getCorpNo());
        builder.byBetween("a.YM_", ymFrom, ymTo);
        tbFilter(builder, headIn);
        // The Disable_ filter is applied only when Disable_ is given and false; true or absent
        // leaves disabled customers in.
        if (headIn.hasValue("Disable_") && !headIn.getBoolean("Disable_"))
            builder.byField("ci.Disable_", false);
        if (headIn.hasValue("CusCode_"))
            builder.byField("ci.Code_", headIn.getString("CusCode_"));
        if (headIn.hasValue("SalesCode_"))
            builder.byField("ci.SalesCode_", headIn.getString("SalesCode_"));
        if (headIn.hasValue("ObjType_"))
            builder.byField("ci.ObjType_", headIn.getString("ObjType_") + "*");
        if (headIn.hasValue("SearchText_"))
            builder.byLink(new String[] { "ci.Code_", "ci.ShortName_", "ci.Name_", "ci.Contact_" },
                    headIn.getString("SearchText_"));
        // With no currency, the amounts of all currencies are added together, both here and in the
        // balances.
        if (!Utils.isEmpty(currency))
            builder.byField("a.Currency_", currency);
        builder.add("select a.ObjCode_,ci.Code_,ci.Name_,ci.ShortName_,ci.ObjType_,ci.SalesCode_,");
        builder.add("sum(a.AddAmount_) as AddAmount_,sum(a.BackAmount_) as BackAmount_,");
        builder.add("sum(a.AddCrCpAmount_) as AddCrCpAmount_,sum(a.BackCrCpAmount_) as BackCrCpAmount_,");
        builder.add("sum(a.ActualAmount_) as ActualAmount_,sum(a.AdjAmount_) as AdjAmount_,");
        builder.add("sum(a.TaxAmount_) as TaxAmount_,sum(a.BillAmount_) as BillAmount_");
        builder.add("from %s a", "ARAPamount");
        builder.add("inner join %s ci on ci.CorpNo_=a.CorpNo_ and ci.Code_=a.ObjCode_", "cusinfo");
        builder.setOrderText("group by a.ObjCode_,ci.Code_,ci.Name_,ci.ShortName_,ci.ObjType_,ci.SalesCode_ order by a.ObjCode_");
        MysqlQuery ds = builder.openReadonly();

        // Each balance set has one row per ObjCode_. Customers missing from a set are read as zero
        // below.
        DataSet init = balances(headIn, ymFrom, currency);
        DataSet end = balances(headIn, ymTo, currency);
        // The January opening of YMFrom_'s year, e.g. YMFrom_ 202405 reads the InitAmount_ of
        // 202401.
        DataSet january = balances(headIn, ymFrom.substring(0, 4) + "01", currency);
        // The full date span of the range, from the first day of YMFrom_ to the last day of YMTo_,
        // written onto every row.
        String dateFrom = new Datetime(ymFrom).toMonthBof().getDate();
        String dateTo = new Datetime(ymTo).toMonthEof().getDate();
        boolean noTrade = headIn.getBoolean("IsNoTrade_");
        boolean notZero = headIn.getBoolean("IsEndAmount_");

        DataSet dataOut = owner.dataOut();
        while (ds.fetch()) {
            String code = ds.getString("ObjCode_");
            double initAmount = init.locate("ObjCode_", code) ? init.getDouble("InitAmount_") : 0;
            double endAmount = end.locate("ObjCode_", code) ? end.getDouble("EndAmount_") : 0;
            // Only these four movements and the two balances are checked, so a customer whose only
            // non-zero sums are credit, tax or bill amounts is still skipped.
            if (noTrade && initAmount == 0 && endAmount == 0 && ds.getDouble("AddAmount_") == 0
                    && ds.getDouble("BackAmount_") == 0 && ds.getDouble("ActualAmount_") == 0
                    && ds.getDouble("AdjAmount_") == 0)
                continue;
            if (notZero && endAmount == 0)
                continue;
            dataOut.append();
            dataOut.current().copyValues(ds.current());
            dataOut.setValue("InitAmount_", initAmount);
            dataOut.setValue("EndAmount_", endAmount);
            // 余额正数为应收，负数为预收
            dataOut.setValue(endAmount > 0 ? "ReceAmount" : "PrePaidAmount", Math.abs(endAmount));
            // Same split as for the end balance. For example, an opening of 150 fills
            // ReceInitAmount with 150, while an opening of 0 fills PrePaidInitAmount with 0.
            dataOut.setValue(initAmount > 0 ? "ReceInitAmount" : "PrePaidInitAmount", Math.abs(initAmount));
            // JanuaryAmount_ is set only when January has a row for this customer; otherwise it is
            // left unset rather than written as 0.
            if (january.locate("ObjCode_", code))
                dataOut.setValue("JanuaryAmount_", january.getDouble("InitAmount_"));
            dataOut.setValue("TBDate_From", dateFrom);
            dataOut.setValue("TBDate_To", dateTo);
            // Empty when no currency was asked, meaning the amounts mix currencies.
            dataOut.setValue("Currency_", currency);
        }
        // An unknown Sort value keeps the query order by ObjCode_.
        if (headIn.hasValue("Sort")) {
            String sort = headIn.getString("Sort");
            if ("InitAmount".equals(sort))
                dataOut.setSort("InitAmount_ DESC");
            else if ("AddAmount".equals(sort))
                dataOut.setSort("AddAmount_ DESC");
            else if ("EndAmount".equals(sort))
                dataOut.setSort("EndAmount_ DESC");
        }
        return true;
    }

    /**
     * A given TB_ narrows to that one type; without it both AR and AS rows count.
     */
    private void tbFilter(BuildQuery builder, DataRow headIn) {
        if (headIn.hasValue("TB_"))
            builder.byField("a.TB_", headIn.getString("TB_"));
        else
            builder.byParam("a.TB_ in ('AR','AS')");
    }

    /** Opening and end balances of one month by customer. */
    private DataSet balances(DataRow headIn, String ym, String currency) {
        // No customer filters are applied here, so a set may hold customers outside the main
        // result; they are simply never looked up.
        BuildQuery builder = new BuildQuery(owner);
        builder.byField("a.CorpNo_", owner.getCorpNo());
        builder.byField("a.YM_", ym);
        tbFilter(builder, headIn);
        if (!Utils.isEmpty(currency))
            builder.byField("a.Currency_", currency);
        builder.add("select a.ObjCode_,sum(a.InitAmount_) as InitAmount_,sum(a.EndAmount_) as EndAmount_");
        builder.add("from %s a", "ARAPamount");
        builder.setOrderText("group by a.ObjCode_");
        return builder.openReadonly();
    }
}
