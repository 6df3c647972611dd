/*
 * Compares accounts receivable with the general ledger for one month. ARAccDiffCheck reads each
 * customer's AR balances from ARAPamount and, row by row, getAccAndOutput fills the ledger
 * balances of the 1400 root account, first from the per-object totals entity and otherwise from
 * AC_Amount2 joined with AccType2. ARAccDiffDetailCheck works per document: getCRYMDetail builds
 * one output row per source number from effective statement lines and collects those numbers, then
 * getAccAmount adds the voucher amounts booked against them. Both methods build dataOut row by
 * row, and the helpers write either onto its current row or onto the row they find by locate, so
 * they must run after that row exists.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.accounting.entity.AccoutingObjAmountEntity;
import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.EnableMonthAccNo;
import site.diteng.common.crm.entity.CusInfoEntity;

/**
 * Prototype scope gives a new instance on each lookup, so the dataOut rows built by one call are
 * not shared with another.
 */
@Component
@Scope("prototype")
public class TAppARAccDiffCheck extends CustomService {
    /** 应收没有暂估科目 */
    private static final String ESTIMATED_NONE = "-";


    /**
     * Compares each customer's AR book balances for YM_ with the ledger balances of the 1400 root
     * account, split into a main part and an estimated sub-account part.
     */
    public boolean ARAccDiffCheck() throws DataValidateException {
        var headIn = dataIn().head();
        String ym = headIn.getString("YM_");
        // Stops with this message when YM_ is an empty string; the month filters both the AR book
        // and the ledger lookups.
        DataValidateException.stopRun(Lang.as("年月不允许为空"), "".equals(ym));
        boolean diff = headIn.getBoolean("Diff_");//是否只呈现有差异的数据

        // The AR book rows of this corp and month, one per object code, set which customers are
        // compared.
        BuildQuery buildQuery = new BuildQuery(this);
        buildQuery.byField("CorpNo_", this.getCorpNo());
        buildQuery.byField("TB_", TBType.AR.name());
        buildQuery.byField("YM_", ym);
        buildQuery.add("select ObjCode_,InitAmount_,EndAmount_ from %s", "ARAPamount");//去金额帐table取出资料
        MysqlQuery ds = buildQuery.open();
        ds.first();

        // Batch cache of customer records, used for the short name shown beside each code.
        var cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (ds.fetch()) {
            // The row appended here stays current while getAccAndOutput fills its ledger columns.
            dataOut().append();
            dataOut().setValue("CusCode_", ds.getString("ObjCode_"));
            // Falls back to the object code when the customer has no short name.
            dataOut().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, ds.getString("ObjCode_")));
            dataOut().setValue("ARInitAmount_", ds.getDouble("InitAmount_"));
            dataOut().setValue("AREndAmount_", ds.getDouble("EndAmount_"));

            // Fills AccInitAmount_, AccEndAmount_ and the estimated columns that the differences
            // below read.
            getAccAndOutput(ds.getString("ObjCode_"), ym);

            // Difference is AR minus main minus estimated: AR 1000, main 700, estimated 300 gives
            // 0.
            double diffInit = dataOut().getDouble("ARInitAmount_") - dataOut().getDouble("AccInitAmount_") - dataOut().getDouble("EAccInitAmount_");
            dataOut().setValue("DiffInitAmount_", diffInit);
            double diffEnd = dataOut().getDouble("AREndAmount_") - dataOut().getDouble("AccEndAmount_") - dataOut().getDouble("EAccEndAmount_");
            dataOut().setValue("DiffEndAmount_", diffEnd);
        }

        // With Diff_ set, rows whose AR initial and end amounts equal the main ledger amounts are
        // dropped; only the main amounts are compared here, not the estimated ones.
        if (diff) {
            dataOut().first();
            // next is called only for kept rows; after a delete the loop reads whichever row is
            // then current.
            while (!dataOut().eof()) {
                if (dataOut().getDouble("ARInitAmount_") == dataOut().getDouble("AccInitAmount_") && dataOut().getDouble("AREndAmount_") == dataOut().getDouble("AccEndAmount_")) {
                    dataOut().delete();
                } else {
                    dataOut().next();
                }
            }
        }
        return true;
    }

    /**
     * Fills the ledger columns of the current output row, first from the per-object totals when
     * the customer has an object code, otherwise from AC_Amount2 joined with AccType2.
     */
    private void getAccAndOutput(String cusCode, String ym) {
        // With eAccCode set to ESTIMATED_NONE, the sub-account branch below matches only rows
        // whose account code equals "-".
        String eAccCode = ESTIMATED_NONE;
        // The root receivable account code comes from the corp's accounting base settings.
        String accCode = AccBaseFactory.get(this).ACC_1400_ROOT();
        var cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // The object code of the customer falls back to the customer code when the cache has none.
        String objCode = cl.getOrDefault(CusInfoEntity::getObjCode_, cusCode);
        //表示是否有取到数据
        DataRow accData = new DataRow();
        //先从total表取数据
        if (!Utils.isEmpty(objCode)) {
            // Totals of the month for this object; the in-list holds only the root code, so only
            // root rows are returned.
            var accObjAmountMany = EntityMany.open(this, AccoutingObjAmountEntity.class, sqlWhere -> {
                sqlWhere.eq("ym_", ym);
                sqlWhere.eq("code_", objCode);
                sqlWhere.in("acc_code_", Arrays.asList(accCode));
            });
            if (accObjAmountMany.isPresent()) {
                accObjAmountMany.forEach(item -> {
                    // A root row sets both main amounts and marks iBoolAcc, which decides whether
                    // the totals are used.
                    if (accCode.equals(item.getAcc_code_())) {//主表
                        accData.setValue("AccInitAmount_", item.getInit_amount_());
                        accData.setValue("AccEndAmount_", item.getEnd_amount_());
                        accData.setValue("iBoolAcc", true);
                    }
                    if (eAccCode.equals(item.getAcc_code_())) {//子帐
                        // Moves the sub-account part out of the main amounts: main end 1000 and
                        // estimated 300 give AccEndAmount_ 700 and EAccEndAmount_ 300; this holds
                        // only when the main row was read first, since a later main row overwrites
                        // both amounts.
                        accData.setValue("AccInitAmount_", accData.getDouble("AccInitAmount_") - item.getInit_amount_());
                        accData.setValue("AccEndAmount_", accData.getDouble("AccEndAmount_") - item.getEnd_amount_());
                        accData.setValue("EAccInitAmount_", item.getInit_amount_());
                        accData.setValue("EAccEndAmount_", item.getEnd_amount_());
                    }
                });

                // Only a root row found in the totals ends the lookup; without one the code falls
                // through to the ledger query.
                if (accData.getBoolean("iBoolAcc")) {
                    //如果有取到数据就直接赋值给dataout
                    dataOut().copyRecord(accData);
                    return;
                }
            }
        }
        //如果total表取不到数据,就从MySQL取数据
        MysqlQuery query = new MysqlQuery(this);
        query.add("select aa.*,at.ObjCode_ from %s aa inner join %s at ", "AC_Amount2", "AccType2");
        query.add("on aa.CorpNo_=at.CorpNo_ and aa.AccCode_=at.Code_");
        // The filter matches the corp, the customer's object code on AccType2, the month, and
        // account codes by a LIKE on the root code.
        var where = query.addWhere();
        where.eq("aa.CorpNo_", this.getCorpNo());
        where.eq("at.ObjCode_", cusCode);
        where.eq("aa.YM_", ym);
        where.like("aa.AccCode_", accCode, SqlWhere.LinkOptionEnum.Right);
        where.build();
        query.openReadonly();
        // Only the first matching row is read, and locate moves dataOut back onto this customer's
        // row before writing; estimated amounts carry over from the lookup above and are 0 when
        // none were found.
        if (!query.eof() && dataOut().locate("CusCode_", cusCode)) {
            dataOut().setValue("AccInitAmount_", query.getDouble("InitAmount_"));
            dataOut().setValue("AccEndAmount_", query.getDouble("EndAmount_"));
            dataOut().setValue("EAccInitAmount_", accData.getDouble("EAccInitAmount_"));
            dataOut().setValue("EAccEndAmount_", accData.getDouble("EAccEndAmount_"));
        }
    }

    /**
     * Per-document check for one customer and month: AR amounts come from effective
     * payable-statement rows keyed by source number, ledger amounts from effective vouchers
     * carrying those numbers.
     */
    public boolean ARAccDiffDetailCheck() throws DataValidateException, ParseException {
        var headIn = dataIn().head();
        //cusCode,ym
        String cusCode = headIn.getString("CusCode_");
        // Both the customer code and the month are required; an empty string stops with the given
        // message.
        DataValidateException.stopRun(Lang.as("客户代码不允许为空"), "".equals(cusCode));
        String ym = headIn.getString("YM_");
        DataValidateException.stopRun(Lang.as("年月不允许为空"), "".equals(ym));
        var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        // Filled by getCRYMDetail with each distinct source number, then used to find the
        // vouchers.
        List<String> tbNos = new ArrayList<>();
        /*验证时候有存在 tb_no_*/
        getCRYMDetail(cusCode, ym, cusList, tbNos);
        // Vouchers are looked up only when at least one statement line was found.
        if (!Utils.isEmpty(tbNos)) {
            getAccAmount(cusCode, tbNos);
        }
        //汇总金额判断
        boolean diff = this.dataIn().head().getBoolean("Diff_");
        dataOut().first();
        while (!dataOut().eof()) {
            // Difference is AR minus main minus estimated: AR 500, main 350, estimated 150 gives
            // 0, and such rows are removed when Diff_ is set.
            double diffEnd = dataOut().getDouble("ARAmount_") - dataOut().getDouble("AccAmount_") - dataOut().getDouble("EAccAmount_");
            dataOut().setValue("DiffAmount_", diffEnd);
            if (diff && diffEnd == 0) {
                dataOut().delete();
            } else {
                dataOut().next();
            }
        }
        return true;
    }

    /**
     * Reads the effective lines (Final_ 1) of this customer's statements dated within the month,
     * writing one output row per SrcNo_ into TBNo_.
     */
    private DataSet getCRYMDetail(String cusCode, String ym, BatchCache<CusInfoEntity> cusList, List<String> tbNos) {
        //对于应付对账单，财务月是以单据日期来算的
        Datetime TBDate_From = new Datetime(ym).toMonthBof();
        Datetime TBDate_To = new Datetime(ym).toMonthEof();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select b.TBNo_,b.It_,b.SrcNo_,b.Amount_ from %s h", "crbillh");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");

        var where = query.addWhere();
        where.eq("h.CorpNo_", this.getCorpNo())
                .between("h.TBDate_", TBDate_From, TBDate_To);
        where.eq("h.CusCode_", cusCode)
                .eq("b.Final_", 1);
        where.build();
        // The order decides which line first creates an output row; later lines of that SrcNo_
        // only add to ARAmount_.
        query.add("order by h.TBDate_,b.TBNo_,b.It_");
        query.openReadonly();
        while (query.fetch()) {
            // Rows with the same SrcNo_ share one output row, and the later row's Amount_ is added
            // to the earlier value.
            if (dataOut().locate("TBNo_", query.getString("SrcNo_"))) {
                dataOut().edit();
                dataOut().setValue("ARAmount_", dataOut().getDouble("ARAmount_") + query.getDouble("Amount_"));
                dataOut().post();
            } else {
                dataOut().append();
                dataOut().setValue("TBNo_", query.getString("SrcNo_"));
                dataOut().setValue("CusCode_", cusCode);
                dataOut().setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
                dataOut().setValue("ARAmount_", query.getDouble("Amount_"));
                dataOut().post();
                // A number is added only when its row is created, so tbNos holds no duplicates.
                tbNos.add(query.getString("SrcNo_"));
            }
        }
        return query.setState(1);
    }

    private void getAccAmount(String objCode, List<String> tbNos) throws ParseException {
        String eAccCode = ESTIMATED_NONE;
        String accCode = AccBaseFactory.get(this).ACC_1400_ROOT();

        // The root account record supplies the balance direction against which each voucher line
        // is signed.
        var accOne = EntityOne.open(this, Acctype2Entity.class, accCode);
        // Without the root account record the ledger columns stay unset and read as 0 in the
        // difference.
        if (accOne.isEmpty())
            return;

        Boolean drCr = accOne.get().getDrCr_();

        MysqlQuery query = new MysqlQuery(this);
        query.add("select h.TBNo_,h.BusNo_,b.AccCode_,b.DrCr_,b.DrAmount_,b.CrAmount_ from %s h inner join %s b", "AC_TranH", "AC_TranB");
        query.add("on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.It_=b.Pit_");
        var where = query.addWhere();
        where.eq("h.CorpNo_", this.getCorpNo());
        // When the option is on, vouchers are matched by BusNo_, the business number, otherwise by
        // their own TBNo_; the same choice picks the key read back below.
        boolean on = EnableMonthAccNo.isOn(this);
        if (on) {
            where.in("h.BusNo_", tbNos);
        } else {
            where.in("h.TBNo_", tbNos);
        }
        where.eq("h.Final_", true);
        where.build();
        query.openReadonly();
        while (query.fetch()) {
            String tbNo = on ? query.getString("BusNo_") : query.getString("TBNo_");
            if (!dataOut().locate("TBNo_", tbNo) || !query.getString("AccCode_").startsWith(accCode))
                continue; // 只针对本客户的2100.%进行读取
            // 转余额数，借方发生默认为正值
            double amount = query.getDouble("DrAmount_") + query.getDouble("CrAmount_");
            // 如果借贷相反时，将转余额数取负
            amount = drCr.booleanValue() == query.getBoolean("DrCr_") ? amount : amount * -1;
            dataOut().edit();
            // Lines whose account code ends with "-" count as estimated; all other lines of the
            // root account add to AccAmount_.
            if (query.getString("AccCode_").endsWith(eAccCode)) {
                dataOut().setValue("EAccAmount_", dataOut().getDouble("EAccAmount_") + amount);
            } else {
                dataOut().setValue("AccAmount_", dataOut().getDouble("AccAmount_") + amount);
            }
            dataOut().post();
        }
    }
}
