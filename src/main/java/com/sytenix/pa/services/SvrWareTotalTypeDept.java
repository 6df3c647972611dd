/*
 * Serves three steps of monthly asset cost sharing for the current company. search lists
 * ware_month_to_acc summary rows with class, account and department names. yearMonthTotal rebuilds
 * one past month's summary by grouping share detail rows by department and debit/credit account
 * pair. wareToAccBook turns that month's summary rows that have no voucher number into one
 * balanced accounting voucher and writes the number back to summary and detail rows. The two write
 * steps each run in a transaction and must be called in that order, and once a voucher exists the
 * summary step refuses to rebuild that month.
 */
package com.sytenix.pa.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.pa.entity.WareClassEntity;
import com.sytenix.pa.entity.WareInfoEntity;
import com.sytenix.pa.entity.WareMonthToAccEntity;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccBaseImpl;
import site.diteng.common.accounting.config.TAccType;
import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.accounting.services.FinancialDocument;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;

/**
 * Prototype scope gives each lookup of this service its own instance.
 */
@LastModified(main = "陈明", name = "周华", date = "2024-03-01")
@Component
@Scope("prototype")
public class SvrWareTotalTypeDept extends CustomService {

    @Description("资产部门分摊查询")
    public boolean search() {
        // The company filter is always applied; month and department filters are added only when
        // the request head has a value for them.
        BuildQuery builder = new BuildQuery(this);
        DataRow headIn = this.dataIn().head();
        builder.add("select wt.*,wc.ClassName_,wc.WareName_ from %s wt", new Object[]{"ware_month_to_acc"});
        // The inner join drops summary rows whose class code has no ware_class entry for the same
        // company.
        builder.add("inner join %s wc on wt.CorpNo_=wc.CorpNo_ and wt.ClassCode_=wc.ClassCode_", new Object[]{"ware_class"});
        builder.byField("wt.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("Date")) {
            builder.byField("wt.YearMonth_", headIn.getString("Date"));
        }
        if (headIn.hasValue("DeptCode_")) {
            builder.byField("wt.DeptCode_", headIn.getString("DeptCode_"));
        }
        MysqlQuery ds = builder.open();
        // Names are resolved through batch caches instead of further joins; getOrDefault returns
        // the cache's fallback when a code has no matching entity.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<Acctype2Entity> findAccBatch = EntityQuery.findBatch(this, Acctype2Entity.class);
        // Moves the cursor back to the start so the fetch loop visits every row.
        ds.first();
        while (ds.fetch()) {
            // Each output row starts as a copy of the query row and then gains the resolved names;
            // both account names come from the same cache.
            this.dataOut().append().copyRecord(ds.current(), new String[0]);
            String crAccName = findAccBatch.getOrDefault(Acctype2Entity::getName_, ds.getString("CrAccCode_"));
            this.dataOut().setValue("CrAccName", crAccName);

            String drAccName = findAccBatch.getOrDefault(Acctype2Entity::getName_, ds.getString("DrAccCode_"));
            this.dataOut().setValue("DrAccName", drAccName);

            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, ds.getString("DeptCode_"));
            this.dataOut().setValue("DeptName_", deptName);
        }
        return true;
    }

    /**
     * Validates the month, refuses while earlier sharing is unprocessed, deletes an existing
     * summary unless it already has a voucher, inserts grouped rows, and on a first-time summary
     * moves the affected assets' change date.
     */
    @Description("资产按年月进行分摊汇总")
    public boolean yearMonthTotal() throws DataValidateException, ParseException, DataQueryException {
        try (Transaction tx = new Transaction(this);) {

            DataRow headIn = this.dataIn().head();
            // Stays true only when no summary existed for the month, so a rebuild leaves asset
            // change dates untouched.
            boolean isUpdate = true;

            DataValidateException.stopRun(Lang.as("分摊汇总年月不允许为空！"), !headIn.hasValue("YearMonth"));
            String yearMonth = headIn.getString("YearMonth");
            // Both sides are reduced to the first day of their month, so a month equal to or later
            // than the current one does not compare below -1 and is rejected; only earlier months
            // pass.
            boolean dataMax = new Datetime(yearMonth).toMonthBof().compareTo(new Datetime().toMonthBof()) > -1;
            DataValidateException.stopRun(String.format(Lang.as(" %s 分摊汇总失败，原因：分摊汇总年月需要小于当前年月 "), yearMonth), dataMax);

            MysqlQuery mq = new MysqlQuery(this);
            mq.add("select d.YearMonth_,d.AssetNo_ from %s t", new Object[]{"ware_share_total"});
            mq.add("inner join %s d on t.CorpNo_=d.CorpNo_ and t.AssetNo_=d.AssetNo_", new Object[]{"ware_share_detail"});
            // Looks for any detail up to and including the month with Status_ 0 on an asset whose
            // total row is not finished; one such row (setMaximum(1)) blocks the summary, and its
            // asset and month are named in the error with a link to the monthly sharing page.
            mq.addWhere().eq("d.CorpNo_", this.getCorpNo()).lte("d.YearMonth_", yearMonth).build();
            mq.add("and d.Status_=0 and t.Finish_=0");
            mq.setMaximum(1);
            mq.openReadonly();
            if (!mq.eof()) {
                throw new DataValidateException(String.format(" %s 分摊汇总失败，原因：资产编号 %s 年月 %s 未进行 %s每月分摊作业%s", yearMonth, mq.getString("AssetNo_"), mq.getString("YearMonth_"), "<a href='FrmWareShareTotal.shareProcess'>", "</a>"));
            }

            //生成资产年月分摊汇总记录
            EntityMany<WareMonthToAccEntity> monthtoAcc = EntityMany.open(this, WareMonthToAccEntity.class, yearMonth);
            // With existing rows, a single row with ToAcc_ 1 stops the run; otherwise all rows are
            // deleted and regenerated below.
            if (monthtoAcc.isPresent()) {
                isUpdate = false;
                for (WareMonthToAccEntity item : monthtoAcc) {
                    //生成过会计凭证不允许重新汇总
                    if (item.getToAcc_() == 1) {
                        DataValidateException.stopRun(String.format(Lang.as("%s已生成会计凭证不允许重新汇总"), headIn.getString("YearMonth")), true);
                    }
                }
                //清空当前年月汇总数据
                monthtoAcc.deleteAll();
            }

            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select wi.ClassCode_,wi.ChangeDate_,wi.AssetNo_,wi.DeprecationMonth_,wsd.DrAccCode_,wsd.CrAccCode_");
            // A blank detail department falls back to the asset's own department, and grouping
            // uses that derived DeptCode_; e.g. two details for the same department and account
            // pair with amounts 100 and 50 become one row of 150.
            ds.add(",sum(wsd.Amount_) as Amount_,wsd.STuid_,if(wsd.DeptCode_='',wi.DeptCode_,wsd.DeptCode_) as DeptCode_ from %s wi", new Object[]{"ware_info"});
            ds.add("inner join %s wsd on wi.CorpNo_=wsd.CorpNo_ and wi.AssetNo_=wsd.AssetNo_", new Object[]{"ware_share_detail"});
            ds.addWhere().eq("wi.CorpNo_", this.getCorpNo()).eq("wsd.YearMonth_", yearMonth).build();
            // Only rows with Status_ 1 and Trans_ 0 count; wareToAccBook sets Trans_ true once a
            // voucher exists, which keeps vouchered amounts out of a rebuild.
            ds.add("and wsd.Status_=1 and wsd.Trans_=0");
            ds.add("group by DeptCode_,wsd.DrAccCode_,wsd.CrAccCode_");
            ds.open();
            List<WareMonthToAccEntity> list = new ArrayList<>();
            for (ds.first(); ds.fetch(); ) {
                WareMonthToAccEntity entity = new WareMonthToAccEntity();
                entity.setCorpNo_(this.getCorpNo());
                entity.setYearMonth_(yearMonth);
                // Source_ 0 and ToAcc_ 0 mark these rows as generated here and not yet vouchered.
                entity.setSource_(0);
                entity.setClassCode_(ds.getString("ClassCode_"));
                entity.setDeptCode_(ds.getString("DeptCode_"));
                entity.setAmount_(ds.getDouble("Amount_"));
                entity.setDrAccCode_(ds.getString("DrAccCode_"));
                entity.setCrAccCode_(ds.getString("CrAccCode_"));
                entity.setToAcc_(0);
                entity.setUpdateUser_(this.getUserCode());
                entity.setUpdateDate_(new Datetime());
                entity.setAppUser_(this.getUserCode());
                entity.setAppDate_(new Datetime());
                list.add(entity);
            }
            // All grouped rows are inserted in one call; with no matching detail rows nothing is
            // added.
            monthtoAcc.insert(list);


            //修改资产的调整日期
            if(isUpdate){
                MysqlQuery assetNo = new MysqlQuery(this);
                assetNo.add("select wi.AssetNo_ as AssetNo_ from %s wi", new Object[]{"ware_info"});
                assetNo.add("inner join %s wsd on wi.CorpNo_=wsd.CorpNo_ and wi.AssetNo_=wsd.AssetNo_", new Object[]{"ware_share_detail"});
                assetNo.addWhere().eq("wi.CorpNo_",getCorpNo()).eq("wsd.YearMonth_",yearMonth).build();
                // The join yields an asset once per detail row of the month and, unlike the
                // grouping query, does not filter on Status_ or Trans_; repeats are harmless in
                // the IN filter below.
                List<String> assetNoList = assetNo.openReadonly().records().stream().map(item -> item.getString("AssetNo_")).toList();
                if(!Utils.isEmpty(assetNoList)){
                    // Throws if none of the listed assets exist; otherwise each one is updated and
                    // posted.
                    EntityMany.open(this, WareInfoEntity.class, (Consumer<SqlWhere>) where -> where.in("AssetNo_",assetNoList))
                            .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到资产 %s !")))
                            .updateAll(item -> {
                                // The change date becomes the month after the summarised one, e.g.
                                // summarising month M sets month M+1.
                                item.setChangeDate_(new Datetime(yearMonth).inc(Datetime.DateType.Month,1));
                                item.post();
                            });
                }
            }

            // Any exception thrown above leaves the try-with-resources before this line, so
            // nothing is committed.
            tx.commit();
        }
        return true;
    }

    /**
     * Turns the month's unvouchered summary rows into one voucher and stamps both summary and
     * detail rows with its number.
     */
    @Description("资产按年月生成会计凭证")
    public boolean wareToAccBook() throws ParseException, DataException {

        DataRow headIn = dataIn().head();

        DataValidateException.stopRun(Lang.as("生成会计凭证年月不允许为空！"), !headIn.hasValue("YearMonth"));
        String yearMonth = headIn.getString("YearMonth");
        // Same month check as in yearMonthTotal, done before the transaction opens.
        boolean dataMax = new Datetime(yearMonth).toMonthBof().compareTo(new Datetime().toMonthBof()) > -1;
        DataValidateException.stopRun(String.format(Lang.as("生成 %s 会计凭证失败，原因：生成会计凭证年月需要小于当前年月 "), yearMonth), dataMax);

        try (Transaction tx = new Transaction(this)) {
            //查询尚未生成凭证的汇总记录
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", new Object[]{"ware_month_to_acc"});
            ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("YearMonth_", yearMonth).build();
            // Rows that already carry a voucher number are skipped, so a repeat call after success
            // finds none and stops with the no-records message.
            ds.add("and (AccNo_='' or AccNo_ is null)");
            ds.open();
            DataValidateException.stopRun(Lang.as("没有待生成会计凭证的记录"), ds.eof());

            //获取资产类别名称
            Map<String, String> classMap = new HashMap<>();
            // Maps class code to class name for the line text; a code missing from the map is
            // printed as null.
            EntityQuery.findMany(this, WareClassEntity.class).forEach(item -> classMap.put(item.getClassCode_(), item.getClassName_()));

            //获取部门
            BatchCache<DeptEntity> dept = EntityQuery.findBatch(this, DeptEntity.class);

            FinancialDocument accDoc = Application.getBean(this, FinancialDocument.class);
            accDoc.setSubject(Lang.as("分摊汇总"));
            accDoc.setTB(TBType.AC.name());
            accDoc.setTBDate(new Datetime(yearMonth));
            // Each summary row adds a debit and a credit of the same amount, e.g. 150 on
            // DrAccCode_ and 150 on CrAccCode_, so the voucher balances row by row.
            for (ds.first(); ds.fetch(); ) {
                String classCode = ds.getString("ClassCode_");
                String desc = String.format(Lang.as("%s-分摊汇总-%s"), ds.getString("YearMonth_"), classMap.get(classCode));
                String deptCode = ds.getString("DeptCode_");
                String drObjCode = "";
                String crObjCode = "";
                // Department object codes are looked up only for departments that exist; otherwise
                // both stay empty.
                if (dept.get(deptCode).isPresent()) {
                    drObjCode = FinanceTools.getDeptObjCode(this, deptCode, ds.getString("DrAccCode_"));
                    crObjCode = FinanceTools.getDeptObjCode(this, deptCode, ds.getString("CrAccCode_"));
                }
                //借方科目
                accDoc.addRecord(AccBaseImpl.accDr, ds.getString("DrAccCode_"), ds.getDouble("Amount_"), "", "", drObjCode, desc, 0);
                //贷方科目
                accDoc.addRecord(AccBaseImpl.accCr, ds.getString("CrAccCode_"), ds.getDouble("Amount_"), "", "", crObjCode, desc, 0);
            }
            DataRow data = new DataRow();
            // checkAcc reports its failure reason in Result_ of the passed row, which becomes the
            // exception message.
            boolean checkAcc = accDoc.checkAcc(data);
            if (!checkAcc) {
                throw new DataValidateException(data.getString("Result_"));
            }
            // If saving fails the method returns false without committing, so no rows are marked.
            if (!accDoc.saveToBook(1, TAccType.记账凭证)) {
                return false;
            }
            // A second pass writes the voucher number and ToAcc_ 1, which later makes
            // yearMonthTotal refuse to rebuild this month.
            for (ds.first(); ds.fetch(); ) {
                ds.edit();
                ds.setValue("AccNo_", accDoc.getAccNo());
                ds.setValue("ToAcc_", 1);
                ds.post();
            }

            MysqlQuery dsDetail = new MysqlQuery(this);
            dsDetail.add("select * from %s", new Object[]{"ware_share_detail"});
            dsDetail.addWhere().eq("CorpNo_", this.getCorpNo()).eq("YearMonth_", yearMonth).build();
            // Every detail row of the month with Trans_ false gets the voucher number and Trans_
            // true, regardless of its Status_.
            dsDetail.add("and Trans_=false");
            dsDetail.open();
            while (dsDetail.fetch()) {
                dsDetail.edit();
                dsDetail.setValue("AccNo_", accDoc.getAccNo());
                dsDetail.setValue("Trans_", true);
                dsDetail.post();
            }
            tx.commit();
            return true;
        }
    }
}
