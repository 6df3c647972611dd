/*
 * Serves asset-card requests: each public method reads its parameters from the head of dataIn()
 * and fills dataOut() with joined rows or a single head record. The read paths (search, history,
 * the depreciation views and the two ledgers) join ware_info with its class, basic, share and
 * report tables, then fill department, staff, account and class names through BatchCache lookups.
 * Writing a new card runs append, which validates the head and calls appendToWareInfo to resolve
 * or create the basic record, allocate an asset number and insert the card. append then builds
 * share records and catches up missed months. Asset-number allocation is serialized through the
 * static SvrWareTranAF.ASSET_NO_LOCK, which append holds for its whole transaction.
 */
package com.sytenix.pa.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.accounting.entity.WareClassRecordEntity;
import com.sytenix.pa.entity.AssetStatus;
import com.sytenix.pa.entity.CreateShareRecord;
import com.sytenix.pa.entity.WareBasicEntity;
import com.sytenix.pa.entity.WareClassEntity;
import com.sytenix.pa.entity.WareInfoEntity;
import com.sytenix.pa.entity.WareInfoEntity.IncMethod;
import com.sytenix.pa.entity.WareShareTotalEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.accounting.config.BusinessModuleImpl;
import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TypeSet;
import site.diteng.common.pa.entity.AssetTypeEnum;
import site.diteng.common.pa.entity.WareShareDetailEntity;
import site.diteng.common.person.entity.PhrEntity;

/**
 * Prototype scope makes the container build a new instance for each lookup, so the datasets
 * reached through dataIn() and dataOut() are not shared between callers of one bean.
 */
@Description("资产资料管理")
@Component
@Scope("prototype")
@LastModified(main = "陈小明", name = "刘大海", date = "2024-03-05")
public class SvrWareInfo extends CustomService {

    /**
     * Entry point that only hands this class to ServiceSign.buildSourceCode; none of the service
     * methods run through it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrWareInfo.class);
    }

    // 检索资产资料
    public boolean search() {
        // Each filter below is added only when its head field has a value, so an empty head lists
        // all assets of the current corporation, ordered by class, ware code and asset number.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.add("select wi.*,wc.WareName_,ba.Stock_");
        f.add("from %s wi ", "ware_info");
        f.add("inner join %s ba on ba.CorpNo_=wi.CorpNo_ and wi.WareCode_=ba.WareCode_",
                "ware_basic");
        f.add("inner join %s wc on wi.CorpNo_=wc.CorpNo_ and wi.ClassCode_=wc.ClassCode_ and wc.Disable_=0",
                "ware_class");
        // For fixed assets the extra inner join to ware_share_total drops cards without a
        // depreciation total and provides the t alias that the Finish_ filter further down relies
        // on.
        if (headIn.hasValue("AssetType_")
                && headIn.getInt("AssetType_") == AssetTypeEnum.固定资产.ordinal()) {
            f.add("inner join %s t on wi.CorpNo_=t.CorpNo_ and wi.AssetNo_=t.AssetNo_",
                    "ware_share_total");
        }
        f.byField("wi.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("WareCode_")) {
            f.byField("wi.WareCode_", headIn.getString("WareCode_"));
        }
        if (headIn.hasValue("DeptCode_")) {
            f.byField("wi.DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("CustodyDeptCode_")) {
            f.byField("wi.CustodyDeptCode_", headIn.getString("CustodyDeptCode_"));
        }
        if (headIn.hasValue("UserCode_")) {
            f.byField("wi.UserCode_", headIn.getString("UserCode_"));
        }
        // UseStatus_ arrives as a comma-separated list that is split and passed to byRange as
        // separate values, so several statuses can be selected in one request.
        if (headIn.hasValue("UseStatus_")) {
            String useStatus = headIn.getString("UseStatus_");
            f.byRange("wi.UseStatus_", useStatus.split(","));
        }
        if (headIn.hasValue("AssetType_")) {
            f.byField("wi.AssetType_", headIn.getBoolean("AssetType_"));
        }
        if (headIn.hasValue("AssetNo_")) {
            f.byField("wi.AssetNo_", headIn.getString("AssetNo_"));
        }
        // byLink matches the search text against every listed column, so one search box covers
        // code, class, spec, class ware name, sales name and asset number.
        if (headIn.hasValue("SearchText_")) { // 全文检索
            f.byLink(new String[] { "wi.WareCode_", "wi.ClassCode_", "wi.WareSpec_",
                    "wc.WareName_", "wi.SalesName_", "wi.AssetNo_" }, headIn.getString("SearchText_"));
        }
        // Only the presence of SearchStock matters, not its content; it restricts the list to
        // wares whose basic record has non-zero stock.
        if (headIn.hasValue("SearchStock")) {
            f.byParam("ba.Stock_<>0");
        }
        // Finish_ is applied only in the fixed-asset case, because only then is the t alias
        // present in the query.
        if (headIn.hasValue("Finish_") && headIn.hasValue("AssetType_")
                && headIn.getInt("AssetType_") == AssetTypeEnum.固定资产.ordinal()) {
            f.byField("t.Finish_", headIn.getInt("Finish_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        f.setOrderText("order by wi.ClassCode_,wi.WareCode_,wi.AssetNo_");
        f.open();
        DataSet dataOut = this.dataOut().appendDataSet(f.dataSet());
        // Both caches resolve codes to names in batches; getOrDefault supplies its fallback when a
        // code has no match instead of failing the request.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        while (dataOut().fetch()) {
            // 根据员工编号，获取员工名称
            dataOut.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_,
                    dataOut.getString("UserCode_")));
            // 根据部门编号，获取部门名称
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_,
                    dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);
            // 获取保管部门名称
            String cusDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_,
                    dataOut.getString("CustodyDeptCode_"));
            // The same department cache serves both the owning department and the custody
            // department, which are separate columns on the card.
            dataOut.setValue("CustodyDeptName_", cusDeptName);
        }
        return true;
    }

    // 根据资产编号查询资产档案异动记录
    public boolean history() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String assetNo = headIn.getString("AssetNo_");
        // An empty AssetNo_ stops the request with a validation error before any query runs.
        DataValidateException.stopRun(Lang.as("资产代码不允许为空！"), "".equals(assetNo));
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // The inner joins to ware_info and ware_basic keep only log rows whose asset card and
        // basic record exist, and add the ware name and spec to each entry.
        cdsTmp.add("select lo.*,ba.WareName_,ba.WareSpec_ from %s lo",
                "ware_info_logs");
        cdsTmp.add(
                "inner join %s io on io.CorpNo_=lo.CorpNo_ and io.AssetNo_=lo.AssetNo_",
                "ware_info");
        cdsTmp.add(
                "inner join %s ba on ba.CorpNo_=io.CorpNo_ and ba.WareCode_=io.WareCode_",
                "ware_basic");
        cdsTmp.addWhere().eq("lo.CorpNo_", this.getCorpNo()).eq("lo.AssetNo_", assetNo).build();
        cdsTmp.open();
        DataSet dataOut = this.dataOut().appendDataSet(cdsTmp);
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        while (dataOut.fetch()) {
            dataOut.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_,
                    dataOut.getString("UserCode_")));
        }
        return true;
    }

    // 查询月折旧明细资产档案（资产折旧）
    public DataSet wareShareTotal(IHandle handle, DataRow headIn) throws DataValidateException {
        // ym starts as the current month and moves back to the earliest earlier month that still
        // has Status_ 0 detail rows; group by plus order by puts that month in the first row,
        // which is the only one read.
        String ym1 = new Datetime().getYearMonth();
        MysqlQuery mq = new MysqlQuery(handle);
        mq.add("select YearMonth_ from %s", "ware_share_detail");
        mq.addWhere().eq("CorpNo_", handle.getCorpNo()) //
                .lt("YearMonth_", ym1).eq("Status_", 0).build();
        mq.add("group by YearMonth_");
        mq.add("order by YearMonth_");
        mq.openReadonly();
        if (!mq.eof()) {
            ym1 = mq.getString("YearMonth_");
        }
        // The copy into ym is needed because the stream lambdas below can only capture an
        // effectively final variable, and ym1 is reassigned above.
        String ym = ym1;
        // 查询出所有相关字段数据
        MysqlQuery query4 = new MysqlQuery(handle);
        // Each returned row combines the card, its class salvage percent and its share-total
        // columns; the inner joins leave out cards that have no share total or no class.
        query4.add(
                "select wi.*,wc.WareName_,wc.SalvageValuePercent_,wt.Amount_,wt.CountAmount_,wt.Month_");
        query4.add(
                ",wt.ShareMonth_,wt.Finish_,wt.FinishYM_,wt.ShareDate_,wt.StartShare_,wt.BuyDate_,wt.It_");
        query4.add("from %s wi", "ware_info");
        query4.add("inner join %s wt on wi.CorpNo_=wt.CorpNo_ and wi.AssetNo_=wt.AssetNo_",
                "ware_share_total");
        query4.add("inner join %s wc on wc.CorpNo_=wi.CorpNo_ and wi.ClassCode_=wc.ClassCode_",
                "ware_class");
        var where = query4.addWhere();
        where.eq("wt.CorpNo_", handle.getCorpNo());
        // The three like conditions follow one AND and are linked by or, so the text may appear in
        // the asset number, the spec or the class ware name.
        if (headIn.hasValue("searchText")) { // 全文检索
            String searchText = headIn.getString("searchText");
            where.AND().like("wi.AssetNo_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("wi.WareSpec_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("wc.WareName_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("DeptCode_")) {
            where.eq("wi.DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("Finish_")) {
            where.eq("wt.Finish_", headIn.getString("Finish_"));
        }
        where.build();
        query4.openReadonly();
        Map<String, List<WareShareDetailEntity>> map = new HashMap<>();
        // Detail rows for all listed assets are loaded in one query and grouped by asset number
        // instead of one query per asset; the map stays empty when the main query returns nothing,
        // so no query with an empty in list is issued.
        List<String> assetNos = query4.records().stream().map(t -> t.getString("AssetNo_")).distinct()
                .toList();
        if (!Utils.isEmpty(assetNos)) {
            map = EntityQuery.findMany(handle, WareShareDetailEntity.class,
                    t -> t.in("AssetNo_", assetNos)).stream()
                    .collect(Collectors.groupingBy(t -> t.getAssetNo_()));
        }
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        while (query4.fetch()) {
            String assetNo = query4.getString("AssetNo_");
            query4.setValue("DeptName",
                    findDeptBatch.getOrDefault(DeptEntity::getName_, query4.getString("DeptCode_")));// 部门名称
            // Monthly rate = (1 - salvage percent) / total months x 100, rounded to three
            // decimals: a 0.05 salvage share over 60 months gives 0.95 / 60 x 100 = 1.583.
            query4.setValue("MonthlyDepreciationRate", Utils.roundTo(
                    (1 - query4.getDouble("SalvageValuePercent_")) / query4.getDouble("TotalDeprecationMonth_")
                            * 100,
                    -3));// 月折旧率
            // Assets without detail rows fall back to an empty list, so every sum below comes out
            // as zero for them.
            List<WareShareDetailEntity> wareShare = map.getOrDefault(assetNo, new ArrayList<>());
            // Accumulated depreciation counts only detail rows with Status_ 1 from months strictly
            // before ym, comparing the year-month texts as integers.
            double originalDeprecationAmount = wareShare.stream()
                    .filter(t -> t.getStatus_().intValue() == 1
                            && Integer.valueOf(t.getYearMonth_()).intValue() < Integer.valueOf(ym).intValue())
                    .mapToDouble(value -> value.getAmount_()).sum();
            query4.setValue("OriginalDeprecationAmount_", Utils.roundTo(originalDeprecationAmount, -2));// 累计折旧金额
            // OriginalBalance reads back the rounded accumulated amount just stored, so it is the
            // original value minus that rounded figure.
            query4.setValue("OriginalBalance", Utils.roundTo(
                    query4.getDouble("OriginalValue_") - query4.getDouble("OriginalDeprecationAmount_"),
                    -2));// 原始余额
            // Current-period depreciation is the amount of the first detail row whose month equals
            // ym, or zero when there is none.
            Double currentDepreciation = wareShare.stream()
                    .filter(t -> t.getYearMonth_().equals(ym))
                    .map(t -> t.getAmount_())
                    .findFirst()
                    .orElse((double) 0);
            query4.setValue("AmountMonth", Utils.roundTo(currentDepreciation, -2));// 本期折旧金额
            // Year depreciation sums every detail row of ym's year up to and including ym, with no
            // status check; the first four characters of ym serve as the year.
            double yearDepreciation = wareShare.stream()
                    .filter(t -> t.getYearMonth_().startsWith(ym.substring(0, 4))
                            && Integer.valueOf(t.getYearMonth_()).intValue() <= Integer.valueOf(ym).intValue())
                    .mapToDouble(value -> value.getAmount_()).sum();
            query4.setValue("AmountYear_", Utils.roundTo(yearDepreciation, -2));// 年折旧金额
            // End value adds OriginalInc_ and OriginalDec_ to the original value, so decreases are
            // carried as negative numbers.
            query4.setValue("EndValue", query4.getDouble("OriginalValue_")
                    + query4.getDouble("OriginalInc_") + query4.getDouble("OriginalDec_"));// 期末原值
            // End depreciation adds the readiness increase and decrease plus this period's amount
            // onto the accumulated figure; EndBalance then subtracts it from EndValue.
            query4.setValue("EndAmount",
                    query4.getDouble("OriginalDeprecationAmount_") + query4.getDouble("ReadyInc_")
                            + query4.getDouble("ReadyDec_") + query4.getDouble("AmountMonth"));// 期末折旧
            query4.setValue("EndBalance",
                    Utils.roundTo(query4.getDouble("EndValue") - query4.getDouble("EndAmount"), -2));// 期末余额
        }
        // Returns the enriched readonly query itself rather than writing to dataOut, so the caller
        // decides where the rows go.
        return query4.setOk();
    }

    // 根据资产编号查询对应的每月折旧（资产折旧）
    public boolean wareShareDetail() throws DataValidateException, DataQueryException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("资产代码不允许为空！"), !headIn.hasValue("AssetNo_"));
        String assetNo = headIn.getString("AssetNo_");

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "ware_share_detail");
        cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).eq("AssetNo_", assetNo).build();
        cdsTmp.open();
        // Two not-found checks guard the output: the asset must have detail rows and must join to
        // a basic record; either one missing stops with the same message.
        DataValidateException.stopRun(Lang.as("没有找到资产"), cdsTmp.eof());
        DataSet dataOut = this.dataOut().appendDataSet(cdsTmp);
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select wb.WareName_,wb.WareSpec_ from %s wi", "ware_info");
        ds.add(
                "inner join %s wb on wi.CorpNo_=wb.CorpNo_ and wi.WareCode_=wb.WareCode_",
                "ware_basic");
        ds.addWhere().eq("wi.CorpNo_", this.getCorpNo()).eq("wi.AssetNo_", assetNo).build();
        ds.open();
        DataValidateException.stopRun(Lang.as("没有找到资产"), ds.eof());

        // Name and spec are read once from the joined card and copied onto every detail row.
        String wareName = ds.getString("WareName_");
        String wareSpec = ds.getString("WareSpec_");
        BatchCache<DeptEntity> dept = EntityQuery.findBatch(this, DeptEntity.class);
        // 利用累计变量计算总和
        double accumulatedMonthlyDepreciation = 0;
        double drCrAmount = 0;
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("WareName_", wareName);
            dataOut.setValue("WareSpec_", wareSpec);
            // Account names are looked up only for codes that are present, so rows without a given
            // account leave that name column unset.
            if (dataOut.current().hasValue("CrAccCode_")) {
                dataOut.setValue("CrAccName", FinanceTools.GetAccName(this, dataOut.getString("CrAccCode_")));
            }
            if (dataOut.current().hasValue("DrAccCode_")) {
                dataOut.setValue("DrAccName", FinanceTools.GetAccName(this, dataOut.getString("DrAccCode_")));
            }
            if (dataOut.current().hasValue("FAAccCode_")) {
                dataOut.setValue("FAAccName", FinanceTools.GetAccName(this, dataOut.getString("FAAccCode_")));
            }
            dataOut.setValue("DeptName_", dept.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_")));
            // AccumulatedMonthlyDepreciation is a running total in row order: amounts 100, 100 and
            // 120 give 100, 200 and 320.
            accumulatedMonthlyDepreciation += dataOut.getDouble("Amount_");
            dataOut.setValue("AccumulatedMonthlyDepreciation", accumulatedMonthlyDepreciation);

            // Only rows with Trans_ 1 and a voucher number count toward drCrAmount, which is
            // written to the head as both DrAmount and CrAmount, so the two sides are equal.
            if (dataOut.getInt("Trans_") == 1 && !Utils.isEmpty(dataOut.getString("AccNo_"))) {
                drCrAmount += dataOut.getDouble("Amount_");
            }
        }
        // The head also carries the sum of all detail amounts in Amount_, the same figure as the
        // last running total.
        dataOut.head().setValue("DrAmount", drCrAmount);
        dataOut.head().setValue("CrAmount", drCrAmount);
        dataOut.head().setValue("Amount_", accumulatedMonthlyDepreciation);
        return true;
    }

    // 查询本期的资产折旧（凭证生成）
    public boolean searchWareShareDetail() {
        // Returns detail rows flagged Trans_ for the current corporation, optionally narrowed to
        // one month and to one department; the department filter uses the card's DeptCode_, not a
        // column of the detail row.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.add("select wsd.*,wb.WareName_,wb.WareSpec_,wi.DeptCode_");
        f.add("from %s wsd ", "ware_share_detail");
        f.add(
                "inner join %s wi on wi.CorpNo_=wsd.CorpNo_ and wi.AssetNo_=wsd.AssetNo_",
                "ware_info");
        f.add(
                "inner join %s wb on wb.CorpNo_=wi.CorpNo_ and wi.WareCode_=wb.WareCode_",
                "ware_basic");
        f.byField("wsd.CorpNo_", this.getCorpNo());
        f.byField("wsd.Trans_", true);
        if (headIn.hasValue("YearMonth_")) {
            f.byField("wsd.YearMonth_", headIn.getString("YearMonth_"));
        }
        if (headIn.hasValue("DeptCode_")) {
            f.byField("wi.DeptCode_", headIn.getString("DeptCode_"));
        }
        MysqlQuery ds = f.open();
        DataSet dataOut = this.dataOut();
        BatchCache<Acctype2Entity> findAccBatch = EntityQuery.findBatch(this, Acctype2Entity.class);
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        while (ds.fetch()) {
            // Each row is appended to dataOut before the names are set, so the setValue calls
            // below write onto that new output row.
            dataOut.append().copyRecord(ds.current());
            // 根据贷方科目代码，获取贷方科目名称
            String crAccName = findAccBatch.getOrDefault(Acctype2Entity::getName_,
                    dataOut.getString("CrAccCode_"));
            dataOut.setValue("CrAccName", crAccName);
            // 根据借方科目代码，获取借方科目名称
            String drAccName = findAccBatch.getOrDefault(
                    Acctype2Entity::getName_, dataOut.getString("DrAccCode_"));
            dataOut.setValue("DrAccName", drAccName);
            // 根据部门编号，获取部门名称
            String deptName = findDeptBatch.getOrDefault(
                    DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);
        }
        return true;
    }

    // 下载资产信息
    public boolean download() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        // 资产编号
        DataValidateException.stopRun(Lang.as("资产编号不允许为空"), !headIn.hasValue("AssetNo_"));
        String assetNo = headIn.getString("AssetNo_");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select wi.*,wc.WareName_ from %s wi", "ware_info");
        // The class join requires Disable_ 0, so a card whose class is disabled is reported as not
        // existing.
        ds.add(
                "inner join %s wc on wi.CorpNo_=wc.CorpNo_ and wi.ClassCode_=wc.ClassCode_ and wc.Disable_=0",
                "ware_class");
        ds.addWhere().eq("wi.CorpNo_", this.getCorpNo()).eq("wi.AssetNo_", assetNo).build();
        ds.open();
        DataValidateException.stopRun(Lang.as("资产信息不存在"), ds.eof());
        dataOut().head().copyValues(ds.current());
        return true;
    }

    // 设定固定资产残值
    public boolean modifyNetSalvage() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("资产编号不允许为空"), !headIn.hasValue("AssetNo_"));
        String assetNo = headIn.getString("AssetNo_");
        // 设定残值
        double netSalvage = headIn.getDouble("NetSalvage_");
        // Zero salvage is allowed; only negative values are rejected.
        DataValidateException.stopRun(Lang.as("设定残值不允许为负数"), netSalvage < 0);

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "ware_info");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("AssetNo_", assetNo).build();
        ds.open();
        DataValidateException.stopRun(Lang.as("资产信息不存在"), ds.eof());
        // The old value is kept so that depreciation records are rebuilt through
        // CreateShareRecord.reCreate only when the salvage actually changes; an unchanged value
        // with a new remark just updates the card.
        double oldNetSalvage = ds.getDouble("NetSalvage_");
        ds.edit();
        ds.setValue("NetSalvage_", netSalvage);
        ds.setValue("Remark_", headIn.getString("Remark_"));
        ds.post();
        // 重新生成资产折旧
        if (netSalvage != oldNetSalvage) {
            new CreateShareRecord(this, Collections.singletonList(assetNo)).reCreate();
        }
        return true;
    }

    // 资产管理台账
    public boolean downloadReport() {
        DataRow headIn = this.dataIn().head();
        // YearMonth bounds the detail join, the year-depreciation window and the accumulated sums
        // below.
        String yearMonth = headIn.getString("YearMonth");
        BuildQuery f = new BuildQuery(this);
        f.byField("wi.CorpNo_", this.getCorpNo());
        f.add("select wi.AssetNo_,wi.WareSpec_,wi.TotalDeprecationMonth_,wi.DeprecationMonth_,wi.OriginalValue_,wi.AssetType_,");
        f.add("wi.DeprecationAmount_,wc.WareName_,wc.Code_,wc.SalvageValuePercent_,wc.ServiceLife_,wst.Amount_,wi.OutDate_,");
        f.add("wi.OriginalValue_,wi.OriginalDeprecationAmount_ as OriDeprecationAmount_,");
        f.add("wc.OriginalDeprecationAmount_,wc.OriginalDecrease_,wr.OriginalDec_,wr.AmountInc_,wr.AmountDec_,wr.DeprecationChange_,");
        f.add("wr.ReadyInc_,wc.OriginalDecrease_ as ReadyDec_,wr.AmountYear_,wr.EndDecrease_,");
        f.add("cr.ActionNum_,cr.HandleExpense_,cr.SalvageIn_");
        // In collect mode the detail columns and the detail join are both skipped, since only the
        // total row is returned.
        if (!headIn.getBoolean("isCollect")) {
            f.add(",wsd.Status_,wsd.Amount_ as WSDAmount_");
        }

        f.add("from %s wi", "ware_info");
        f.add("inner join %s wc on wi.CorpNo_ = wc.CorpNo_ and wi.ClassCode_=wc.ClassCode_ and wc.Disable_=0",
                "ware_class");
        f.add("inner join %s wst on wst.CorpNo_ = wi.CorpNo_ and wst.AssetNo_=wi.AssetNo_", "ware_share_total");
        // OnDetai_ turns the detail join into an inner join, keeping only assets that have a
        // matching detail row; otherwise the left join keeps every asset and leaves its detail
        // columns empty.
        if (!headIn.getBoolean("isCollect")) {
            if (headIn.hasValue("OnDetai_")) {
                f.add("inner join %s wsd on wsd.CorpNo_ = wst.CorpNo_ and wsd.STuid_ = wst.UID_",
                        "ware_share_detail");
            } else {
                f.add("left join %s wsd on wsd.CorpNo_ = wst.CorpNo_ and wsd.STuid_ = wst.UID_",
                        "ware_share_detail");
            }
            if (headIn.hasValue("YearMonth")) {
                // This condition is appended straight after the join text, so it becomes part of
                // the join's on clause: with the left join, an asset without a detail row for that
                // month still appears instead of being filtered out.
                f.add("and YearMonth_='%s'", yearMonth);
            }
        }
        // Report and change records are left-joined, so assets without them still appear with
        // those columns empty.
        f.add("left join %s wr on wr.CorpNo_ = wi.CorpNo_ and wr.AssetNo_=wi.AssetNo_",
                "ware_report_record");
        f.add("left join %s cr on cr.CorpNo_=wi.CorpNo_ and cr.AssetNo_=wi.AssetNo_",
                "ware_change_record");
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[] { "wi.WareCode_", "wi.ClassCode_", "wi.WareSpec_", "wc.WareName_",
                    "wi.AssetNo_" }, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        f.open();

        DataSet ds = f.dataSet();
        ds.first();
        BatchCache<WareClassRecordEntity> wareClassBatch = EntityQuery.findBatch(this, WareClassRecordEntity.class);
        // startYearMonth is YearMonth cut at the month field and is the lower bound of the
        // year-depreciation window used below.
        String startYearMonth = new Datetime(yearMonth).cut(Datetime.DateType.Month).getYearMonth();
        // 累计折旧和年折旧
        MysqlQuery initAmount = new MysqlQuery(this);
        // One grouped pass over posted detail rows (Status_ 1, up to YearMonth) yields two sums
        // per asset: Amount_ over startYearMonth through YearMonth inclusive, and All_Amount_ over
        // months strictly before YearMonth.
        initAmount.add(
                "select AssetNo_,sum(case when YearMonth_ between '%s' and '%s' then Amount_ else 0 end) as Amount_,",
                startYearMonth, yearMonth);
        initAmount.add("sum(case when YearMonth_ < '%s' then Amount_ else 0 end) as All_Amount_ ", yearMonth);
        initAmount.add("from %s ", "ware_share_detail");
        initAmount.add("where CorpNo_= '%s' and Status_= 1", this.getCorpNo());
        initAmount.add("and YearMonth_ <= '%s'", yearMonth);
        initAmount.add("group by AssetNo_");
        initAmount.openReadonly();
        Map<String, Double[]> result = new HashMap<>();
        while (initAmount.fetch()) {
            Double[] temp = new Double[2];
            // 累计折旧
            temp[0] = initAmount.getDouble("All_Amount_");
            // 年折旧额
            temp[1] = initAmount.getDouble("Amount_");
            result.put(initAmount.getString("AssetNo_"), temp);
        }
        // Assets with no posted rows all share this zero pair, which the loop only reads.
        Double[] tacit = new Double[] { (double) 0, (double) 0 };
        // The monthly rate here is a plain fraction, not multiplied by 100: 0.05 salvage over 60
        // months gives 0.95 / 60 = 0.0158. AmountMonth is zero whenever Status_ is 0, and DelNum
        // is 1 on every row so that the sum row counts assets.
        while (ds.fetch()) {
            // 获取类型名称
            ds.setValue("ClassName_", wareClassBatch.getOrDefault(
                    WareClassRecordEntity::getClassName_, ds.getString("Code_")));
            // 月折旧率
            ds.setValue("MonthlyDepreciationRate", (1 - ds.getDouble("SalvageValuePercent_")) /
                    ds.getDouble("TotalDeprecationMonth_"));
            // Assets missing from result take the zero pair, so their accumulated and year
            // depreciation are zero.
            Double[] temp = result.getOrDefault(ds.getString("AssetNo_"), tacit);
            // 累计折旧（不含本月）
            ds.setValue("OriginalDeprecationAmount_", temp[0]);
            // 年折旧额
            ds.setValue("AmountYear_", temp[1]);
            // 原值余额
            ds.setValue("OriginalBalance",
                    ds.getDouble("OriginalValue_") - ds.getDouble("OriginalDeprecationAmount_"));
            // 原值净额
            ds.setValue("OriginalNet",
                    ds.getDouble("OriginalBalance") - ds.getDouble("OriginalDecrease_"));
            // 本期折旧额
            ds.setValue("AmountMonth", (ds.getInt("Status_") == 0 ? 0 : ds.getDouble("WSDAmount_")));
            // 期末原值 = 期初原值 + 原值增加 + 原值减少
            ds.setValue("EndValue", ds.getDouble("OriginalValue_")
                    + ds.getDouble("OriginalInc_") + ds.getDouble("OriginalDec_"));
            // 期末折旧准备 = 期初折旧准备 + 期初折旧准备增加 + 期初折旧准备减少 + 当月折旧额
            ds.setValue("EndAmount", ds.getDouble("OriginalDeprecationAmount_")
                    + ds.getDouble("ReadyInc_") + ds.getDouble("ReadyDec_") + ds.getDouble("AmountMonth"));
            // 期末余额 = 期末原值 - 期末折旧
            ds.setValue("EndBalance",
                    ds.getDouble("EndValue") - ds.getDouble("EndAmount"));
            // 期末净额 = 期末余额 - 期末准备减少
            ds.setValue("EndNet",
                    ds.getDouble("EndBalance") - ds.getDouble("EndDecrease_"));
            // 尚可使用月数 = 预计使用月数  - 累计使用月数
            ds.setValue("LastMonth",
                    ds.getDouble("TotalDeprecationMonth_") - ds.getDouble("DeprecationMonth_"));
            //资产数量标记
            ds.setValue("DelNum", 1);
        }
        // SumRecord totals the listed fields across all rows; because each asset carries DelNum 1,
        // three asset rows give a DelNum total of 3.
        SumRecord sum = new SumRecord(ds);
        sum.addField(
                "OriginalValue_", "OriginalDeprecationAmount_",
                "OriginalBalance", "OriginalDecrease_", "OriginalNet",
                "OriginalInc_", "OriginalDec_", "AmountInc_", "AmountDec_",
                "ReadyInc_", "ReadyDec_", "AmountMonth", "AmountYear_", "ActualAmountYear_",
                "EndValue", "EndAmount", "EndBalance", "EndNet", "EndDecrease_",
                "DelNum", "ActionNum_", "DeprecationChange_",
                "HandleExpense_", "SalvageIn_");
        sum.run(true);
        ds.setValue("AssetType_", "2");
        // In collect mode only the last record of ds, the total row, is copied out, marked
        // AssetType_ 1; otherwise every row goes out and the current row's AssetType_ is set to 2.
        if (headIn.getBoolean("isCollect")) {
            ds.setValue("AssetType_", "1");
            // 仅导出台账合计行
            dataOut().append().copyRecord(ds.records().get(ds.size() - 1));
        } else {
            dataOut().appendDataSet(ds);
        }
        return true;
    }

    // 明细账下载
    public boolean downloadWareDetailAccount() throws DataValidateException, DataQueryException {
        DataRow headIn = this.dataIn().head();
        DataSet dataOut = this.dataOut();

        // 获取资产类别
        String crAccCode = "";
        String drAccCode = "";
        String mrAccCode = "";
        // ClassName_ in the head is used as the key of the class record, whose FA, Cr and Mr
        // account codes become the original-value, accumulated-depreciation and impairment
        // accounts; a missing class leaves all three empty, which the checks below reject.
        String classCode = headIn.getString("ClassName_");
        Optional<WareClassRecordEntity> findOne = EntityQuery.findOne(this,
                WareClassRecordEntity.class, classCode);
        if (findOne.isPresent()) {
            crAccCode = findOne.get().getFAAccCode_().orElse("");
            drAccCode = findOne.get().getCrAccCode_();
            mrAccCode = findOne.get().getMrAccCode_();
        }
        // 原值科目代码
        final String localCrAccCode = crAccCode;
        // 累计折旧科目代码
        final String localDrAccCode = drAccCode;
        // 减值准备科目代码
        final String localMrAccCode = mrAccCode;
        // 原值科目代码不允许为空
        DataValidateException.stopRun(Lang.as("原值科目代码不允许为空"), Utils.isEmpty(localCrAccCode));
        // 累计折旧科目代码不允许为空
        DataValidateException.stopRun(Lang.as("累计折旧科目代码不允许为空"), Utils.isEmpty(localDrAccCode));
        // 减值准备科目代码不允许为空
        DataValidateException.stopRun(Lang.as("减值准备科目代码不允许为空"), Utils.isEmpty(localMrAccCode));

        // Each of the three accounts must also exist as an account record; a missing one stops
        // with a query error naming that code.
        EntityQuery.findOne(this, Acctype2Entity.class, crAccCode)
                .orElseThrow(() -> new DataQueryException(String.format(Lang.as("%s会计科目代码不存在"), localCrAccCode)));
        EntityQuery.findOne(this, Acctype2Entity.class, localDrAccCode)
                .orElseThrow(() -> new DataQueryException(String.format(Lang.as("%s会计科目代码不存在"), localDrAccCode)));
        EntityQuery.findOne(this, Acctype2Entity.class, localMrAccCode)
                .orElseThrow(() -> new DataQueryException(String.format(Lang.as("%s会计科目代码不存在"), localMrAccCode)));
        String startDate = headIn.getString("StartDate");
        String endDate = headIn.getString("EndDate");
        MysqlQuery query = new MysqlQuery(this);
        // dataYM is the start date's month, where opening balances are read. For a start in month
        // 3, startYM is month 1 and endYM month 2, the months before the period in the same year;
        // for a start in month 1, endYM is month 12 of the prior year, below startYM, so startYM
        // drops to it.
        String dataYM = new Datetime(headIn.getString("StartDate")).getYearMonth();
        String startYM = new Datetime(headIn.getString("StartDate")).cut(Datetime.DateType.Month)
                .getYearMonth();
        String endYM = new Datetime(headIn.getString("StartDate"))
                .inc(Datetime.DateType.Month, -1).getYearMonth();
        if (Integer.parseInt(startYM) > Integer.parseInt(endYM)) {
            startYM = endYM;
        }
        // Pivoted sums put one account and one window in each column, so a single row holds the
        // opening (InitAmountN_ at dataYM), prior debits and credits (DrAmountN_, CrAmountN_ over
        // startYM to endYM) and closing (EndAmountN_ where YM_ equals endDate), with N = 1
        // original value, 2 depreciation, 3 impairment.
        query.add(
                "select sum(case when AccCode_='%s' and YM_='%s' then InitAmount_ else 0 end) as InitAmount1_,",
                crAccCode, dataYM);
        query.add(
                "sum(case when AccCode_='%s' and YM_ between '%s' and '%s' then DrAmount_ else 0 end) as DrAmount1_,",
                crAccCode, startYM, endYM);
        query.add(
                "sum(case when AccCode_='%s' and YM_ between '%s' and '%s' then CrAmount_ else 0 end) as CrAmount1_,",
                crAccCode, startYM, endYM);
        query.add(
                "sum(case when AccCode_='%s' and YM_='%s' then EndAmount_ else 0 end) as EndAmount1_,",
                crAccCode, endDate);
        query.add(
                "sum(case when AccCode_='%s' and YM_='%s' then InitAmount_ else 0 end) as InitAmount2_,",
                drAccCode, dataYM);
        query.add(
                "sum(case when AccCode_='%s' and YM_ between '%s' and '%s' then DrAmount_ else 0 end) as DrAmount2_,",
                drAccCode, startYM, endYM);
        query.add(
                "sum(case when AccCode_='%s' and YM_ between '%s' and '%s' then CrAmount_ else 0 end) as CrAmount2_,",
                drAccCode, startYM, endYM);
        query.add(
                "sum(case when AccCode_='%s' and YM_='%s' then EndAmount_ else 0 end) as EndAmount2_,",
                drAccCode, endDate);
        query.add(
                "sum(case when AccCode_='%s' and YM_='%s' then InitAmount_ else 0 end) as InitAmount3_,",
                mrAccCode, dataYM);
        query.add(
                "sum(case when AccCode_='%s' and YM_ between '%s' and '%s' then DrAmount_ else 0 end) as DrAmount3_,",
                mrAccCode, startYM, endYM);
        query.add(
                "sum(case when AccCode_='%s' and YM_ between '%s' and '%s' then CrAmount_ else 0 end) as CrAmount3_,",
                mrAccCode, startYM, endYM);
        query.add(
                "sum(case when AccCode_='%s' and YM_='%s' then EndAmount_ else 0 end) as EndAmount3_",
                mrAccCode, endDate);
        // The where clause limits rows to the three accounts and to YM_ from startYM through
        // endDate, the span the case expressions read from.
        query.add("from %s", "AC_Amount2");
        var where = query.addWhere();
        where.eq("CorpNo_", this.getCorpNo());
        where.between("YM_", startYM, endDate);
        where.in("AccCode_", Arrays.asList(crAccCode, drAccCode, mrAccCode));
        where.build();
        query.openReadonly();
        // 期初数据
        dataOut.append();
        // Opening row: balance is original value minus depreciation, and net is that balance minus
        // impairment.
        dataOut.setValue("Remark_", Lang.as("期初余额"));
        dataOut.setValue("OriginalAmount_", query.getDouble("InitAmount1_"));
        dataOut.setValue("DeprecationAmount_", query.getDouble("InitAmount2_"));
        dataOut.setValue("EndBalance", query.getDouble("InitAmount1_") - query.getDouble("InitAmount2_"));
        dataOut.setValue("ReadyDrAmount_", query.getDouble("InitAmount3_"));
        dataOut.setValue("EndNet", dataOut.getDouble("EndBalance") - query.getDouble("InitAmount3_"));
        // Voucher movements dated from StartDate through the end of EndDate's month, taken only
        // from heads with Final_ true, summed per voucher number for each of the three accounts
        // and ordered by voucher date.
        MysqlQuery query2 = new MysqlQuery(this);
        query2.add("select th.TBNo_,th.TBDate_,tb.Name_,tb.Remark_,");
        query2.add(
                "sum(case when tb.AccCode_='%s' then tb.DrAmount_ else 0 end) as DrAmount1_,",
                crAccCode);
        query2.add(
                "sum(case when tb.AccCode_='%s' then tb.CrAmount_ else 0 end) as CrAmount1_,",
                crAccCode);
        query2.add(
                "sum(case when tb.AccCode_='%s' then tb.DrAmount_ else 0 end) as DrAmount2_,",
                drAccCode);
        query2.add(
                "sum(case when tb.AccCode_='%s' then tb.CrAmount_ else 0 end) as CrAmount2_,",
                drAccCode);
        query2.add(
                "sum(case when tb.AccCode_='%s' then tb.DrAmount_ else 0 end) as DrAmount3_,",
                mrAccCode);
        query2.add(
                "sum(case when tb.AccCode_='%s' then tb.CrAmount_ else 0 end) as CrAmount3_",
                mrAccCode);
        query2.add("from %s th inner join %s tb ", "AC_TranH", "AC_TranB");
        query2.add("on th.CorpNo_ = tb.CorpNo_ and th.TBNo_ = tb.TBNo_ and th.It_ = tb.Pit_ and th.Final_ = true ");
        var where2 = query2.addWhere();
        where2.eq("th.CorpNo_", this.getCorpNo());
        where2.between("th.TBDate_", new Datetime(startDate), new Datetime(endDate).toMonthEof());
        where2.in("tb.AccCode_", Arrays.asList(crAccCode, drAccCode, mrAccCode));
        where2.build();
        query2.add("group by th.TBNo_");
        query2.add("order by th.TBDate_");
        query2.openReadonly();

        // 科目属性
        var where3 = SqlWhere.create(Acctype2Entity.class);
        where3.eq("CorpNo_", this.getCorpNo());
        where3.in("Code_", Arrays.asList(crAccCode, drAccCode, mrAccCode));
        DataSet dataSet = EntityMany.open(this, Acctype2Entity.class, where3.build()).dataSet();
        // Maps each account code to its DrCr_ flag, which amount() uses to choose the sign of
        // debits and credits.
        Map<String, Boolean> boolMap = new HashMap<>();
        while (dataSet.fetch()) {
            boolMap.put(dataSet.getString("Code_"), dataSet.getBoolean("DrCr_"));
        }
        // 本期合计
        DataRow dataRow1 = new DataRow();
        // 本年累计
        DataRow dataRow2 = new DataRow();
        // The year-to-date row is seeded with the prior months' movements from the first query, so
        // its totals include months before the period.
        dataRow2.setValue("OriginalDrAmount_", query.getDouble("DrAmount1_"));
        dataRow2.setValue("OriginalCrAmount_", query.getDouble("CrAmount1_"));
        dataRow2.setValue("DeprecationDrAmount_", query.getDouble("DrAmount2_"));
        dataRow2.setValue("DeprecationCrAmount_", query.getDouble("CrAmount2_"));
        dataRow2.setValue("ReadyDecDrAmount_", query.getDouble("DrAmount3_"));
        dataRow2.setValue("LenderDrAmount_", query.getDouble("CrAmount3_"));
        // Running balances start from the opening amounts and are advanced by every voucher in
        // date order.
        double originalAmount = query.getDouble("InitAmount1_");
        double deprecationAmount = query.getDouble("InitAmount2_");
        double readyDrAmount = query.getDouble("InitAmount3_");
        String month = "";
        int year = 0;
        while (query2.fetch()) {
            // Vouchers are grouped by month number alone; when it changes, the finished period
            // subtotal and the year-to-date row are emitted and a fresh subtotal begins.
            String tbMonth = "" + query2.getDatetime("TBDate_").get(Datetime.DateType.Month);
            if (!"".equals(month) && !month.equals(tbMonth)) {
                // 本期合计
                dataOut.append().copyRecord(dataRow1);
                dataRow1 = new DataRow();
                // 本年累计
                dataOut.append().copyRecord(dataRow2);
                // The year-to-date row is reset only when the new voucher's year is later than the
                // previous one, so it carries across the months of one year.
                if (year < query2.getDatetime("TBDate_").get(Datetime.DateType.Year)) {
                    //重置本年累计
                    dataRow2 = new DataRow();
                }
            }
            month = tbMonth;
            year = query2.getDatetime("TBDate_").get(Datetime.DateType.Year);
            // One output row per voucher shows its debits and credits for each account and the
            // running balances after it.
            dataOut.append();
            // 借贷方向相同，现存=期初-借方金额+贷方金额。借贷方向不同，现存=期初+借方金额-贷方金额
            originalAmount = amount(boolMap.get(crAccCode), originalAmount,
                    query2.getDouble("DrAmount1_"), query2.getDouble("CrAmount1_"));
            deprecationAmount = amount(boolMap.get(drAccCode), deprecationAmount,
                    query2.getDouble("DrAmount2_"), query2.getDouble("CrAmount2_"));
            readyDrAmount = amount(boolMap.get(mrAccCode), readyDrAmount,
                    query2.getDouble("DrAmount3_"), query2.getDouble("CrAmount3_"));
            dataOut.setValue("DateScope", query2.getString("TBDate_"));
            dataOut.setValue("AccNo_", query2.getString("TBNo_"));
            dataOut.setValue("Remark_", query2.getString("Name_"));
            dataOut.setValue("OriginalDrAmount_", query2.getDouble("DrAmount1_"));
            dataOut.setValue("OriginalCrAmount_", query2.getDouble("CrAmount1_"));
            dataOut.setValue("OriginalAmount_", originalAmount);
            dataOut.setValue("DeprecationDrAmount_", query2.getDouble("DrAmount2_"));
            dataOut.setValue("DeprecationCrAmount_", query2.getDouble("CrAmount2_"));
            dataOut.setValue("DeprecationAmount_", deprecationAmount);
            dataOut.setValue("EndBalance", originalAmount - deprecationAmount);
            dataOut.setValue("ReadyDecDrAmount_", query2.getDouble("DrAmount3_"));
            dataOut.setValue("LenderDrAmount_", query2.getDouble("CrAmount3_"));
            dataOut.setValue("ReadyDrAmount_", readyDrAmount);
            dataOut.setValue("EndNet", originalAmount - deprecationAmount - readyDrAmount);
            // The subtotal's debit and credit columns accumulate over the month's vouchers, while
            // its depreciation, impairment and balance columns take the closing EndAmount figures
            // from the first query.
            dataRow1.setValue("Remark_", String.format(Lang.as("第%s期合计"), month));
            dataRow1.setValue("OriginalDrAmount_",
                    dataRow1.getDouble("OriginalDrAmount_") + query2.getDouble("DrAmount1_"));
            dataRow1.setValue("OriginalCrAmount_",
                    dataRow1.getDouble("OriginalCrAmount_") + query2.getDouble("CrAmount1_"));
            dataRow1.setValue("OriginalAmount_", originalAmount);
            dataRow1.setValue("DeprecationDrAmount_",
                    dataRow1.getDouble("DeprecationDrAmount_") + query2.getDouble("DrAmount2_"));
            dataRow1.setValue("DeprecationCrAmount_",
                    dataRow1.getDouble("DeprecationCrAmount_") + query2.getDouble("CrAmount2_"));
            dataRow1.setValue("DeprecationAmount_", query.getDouble("EndAmount2_"));
            dataRow1.setValue("EndBalance", query.getDouble("EndAmount1_") - query.getDouble("EndAmount2_"));
            dataRow1.setValue("ReadyDecDrAmount_",
                    dataRow1.getDouble("ReadyDecDrAmount_") + query2.getDouble("DrAmount3_"));
            dataRow1.setValue("LenderDrAmount_",
                    dataRow1.getDouble("LenderDrAmount_") + query2.getDouble("CrAmount3_"));
            dataRow1.setValue("ReadyDrAmount_", query.getDouble("EndAmount3_"));
            dataRow1.setValue("EndNet", dataOut.getDouble("EndBalance") - query.getDouble("EndAmount3_"));
            // The year-to-date row adds each voucher's movements onto its seed and carries the
            // running balances.
            dataRow2.setValue("Remark_", Lang.as("本年累计"));
            dataRow2.setValue("OriginalDrAmount_",
                    dataRow2.getDouble("OriginalDrAmount_") + query2.getDouble("DrAmount1_"));
            dataRow2.setValue("OriginalCrAmount_",
                    dataRow2.getDouble("OriginalCrAmount_") + query2.getDouble("CrAmount1_"));
            dataRow2.setValue("OriginalAmount_", originalAmount);
            dataRow2.setValue("DeprecationDrAmount_",
                    dataRow2.getDouble("DeprecationDrAmount_") + query2.getDouble("DrAmount2_"));
            dataRow2.setValue("DeprecationCrAmount_",
                    dataRow2.getDouble("DeprecationCrAmount_") + query2.getDouble("CrAmount2_"));
            dataRow2.setValue("DeprecationAmount_", deprecationAmount);
            dataRow2.setValue("EndBalance", query.getDouble("EndAmount1_") - query.getDouble("EndAmount2_"));
            dataRow2.setValue("ReadyDecDrAmount_",
                    dataRow2.getDouble("ReadyDecDrAmount_") + query2.getDouble("DrAmount3_"));
            dataRow2.setValue("LenderDrAmount_",
                    dataRow2.getDouble("LenderDrAmount_") + query2.getDouble("CrAmount3_"));
            dataRow2.setValue("ReadyDrAmount_", readyDrAmount);
            dataRow2.setValue("EndNet", originalAmount - deprecationAmount - readyDrAmount);
        }
        // 本期合计
        dataOut.append().copyRecord(dataRow1);
        // 本年累计
        dataOut.append().copyRecord(dataRow2);
        // 期末
        dataOut.append();
        // Before this closing row the open subtotal and year rows are flushed; with no vouchers
        // the subtotal is empty and the year row holds only its seed. The closing figures come
        // from the EndAmount sums.
        dataOut.setValue("Remark_", Lang.as("期末余额"));
        dataOut.setValue("OriginalAmount_", query.getDouble("EndAmount1_"));
        dataOut.setValue("DeprecationAmount_", query.getDouble("EndAmount2_"));
        dataOut.setValue("EndBalance",
                query.getDouble("EndAmount1_") - query.getDouble("EndAmount2_"));
        dataOut.setValue("ReadyDrAmount_", query.getDouble("EndAmount3_"));
        dataOut.setValue("EndNet", dataOut.getDouble("EndBalance") - query.getDouble("EndAmount3_"));
        return true;
    }

    /**
     * When drCr is true the balance goes down by the debit and up by the credit, otherwise the
     * reverse: a balance of 1000 with debit 200 and credit 50 gives 850 for true and 1150 for
     * false.
     */
    private double amount(boolean drCr, double amount, double drAmount, double crAmount) {
        if (drCr) {
            //借方
            amount -= drAmount;
            amount += crAmount;
        } else {
            amount += drAmount;
            amount -= crAmount;
        }
        return amount;
    }

    // 资产卡片管理台账
    public boolean downloadCardManageReport() {
        DataRow headIn = this.dataIn().head();
        String yearMonth = headIn.getString("YearMonth");
        // An empty YearMonth falls back to the current month, which then selects the detail join
        // month and the year window.
        if (Utils.isEmpty(yearMonth)) {
            yearMonth = new Datetime().getYearMonth();
        }
        BuildQuery f = new BuildQuery(this);
        f.byField("wi.CorpNo_", this.getCorpNo());
        f.add("select wi.AssetNo_,wi.WareSpec_,wi.TotalDeprecationMonth_,wi.DeprecationMonth_,wi.OriginalValue_,");
        f.add("wi.Remark_,wi.DeprecationAmount_,wi.DeptCode_,wi.Price_,wi.Num_,wi.OutDate_,wi.InDate_,wi.CheckDate_,");
        f.add("wi.NetSalvage_,wi.UseStatus_,wi.OriginalDeprecationAmount_ as OriDeprecationAmount_,");
        f.add("wc.WareName_,wc.Code_,wc.SalvageValuePercent_,wc.ServiceLife_,wi.AssetType_,wc.Disable_,wi.Unit_,");
        f.add("wc.DeprecationMethod_,wc.DrAccCode_,wi.WorkUnit_,wi.EconomicUse_,wi.Location_,wi.Rate_,wi.Producer_,");
        f.add("wi.ProducerArea_,wi.Supplier_,wi.DocumentStaff_,wi.Verify_,wi.AccessEquip_,wi.IncMethod_,wi.OriginalInc_,wi.OriginalDec_,");
        f.add("wi.ValueIncMonth_,wb.Stock_,wb.Stock_+wb.UseNum_ as Total_,");
        f.add("wr.OriginalChange_,wc.OriginalDecrease_ as ReadyDec_,wr.ReadyDecChange_,wr.BuyDeprecationTotal_,wc.OriginalDeprecationAmount_,wr.DeprecationChange_,");
        f.add("cr.ActionTime_,cr.Action_,cr.HandleExpense_,cr.SalvageIn_,cr.ActionTime_,cr.Remark_ as HandleRemark,");
        f.add("wst.Amount_,wst.BuyDate_,wsd.Status_,wsd.Amount_ as WSDAmount_ from %s wi", "ware_info");
        f.add("inner join %s wc on wi.CorpNo_ = wc.CorpNo_ and wi.ClassCode_=wc.ClassCode_", "ware_class");
        f.add("left join %s wst on wst.CorpNo_=wi.CorpNo_  and wst.AssetNo_=wi.AssetNo_", "ware_share_total");
        // OnDetai_ keeps only cards with a detail row for the month; without it all cards appear,
        // with empty detail columns where none matches.
        if (headIn.hasValue("OnDetai_")) {
            f.add("inner join %s wsd on wsd.CorpNo_ = wst.CorpNo_ and wsd.STuid_ = wst.UID_",
                    "ware_share_detail");
        } else {
            f.add("left join %s wsd on wsd.CorpNo_ = wst.CorpNo_ and wsd.STuid_ = wst.UID_",
                    "ware_share_detail");
        }
        // Appended to the detail join's on clause, so the month limits which detail row joins
        // rather than which cards are listed.
        f.add("and YearMonth_='%s'", yearMonth);
        // ware_basic is matched on class through the class alias and on ware code, and as an inner
        // join drops cards without a basic record.
        f.add("inner join %s wb on wb.CorpNo_=wc.CorpNo_ and wb.ClassCode_=wc.ClassCode_ and wi.WareCode_ = wb.WareCode_",
                "ware_basic");
        f.add("left join %s wr on wr.CorpNo_=wi.CorpNo_ and wr.AssetNo_=wi.AssetNo_", "ware_report_record");
        f.add("left join %s cr on cr.CorpNo_=wi.CorpNo_ and cr.AssetNo_=wi.AssetNo_", "ware_change_record");
        if (headIn.hasValue("AssetNo_")) {
            f.byField("wi.AssetNo_", headIn.getString("AssetNo_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(
                    new String[]{"wi.WareCode_", "wi.ClassCode_", "wi.WareSpec_", "wc.WareName_", "wi.AssetNo_"},
                    headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        f.openReadonly();
        DataSet ds = f.dataSet();
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<Acctype2Entity> findBatch = EntityQuery.findBatch(this, Acctype2Entity.class);
        BatchCache<WareClassRecordEntity> wareClassBatch = EntityQuery.findBatch(this,
                WareClassRecordEntity.class);
        // 资产编号列表
        List<String> list = ds.records().stream().map(t -> t.getString("AssetNo_")).collect(Collectors.toList());
        // Parsed to an integer so detail months can be compared numerically against this lower
        // bound of the year window.
        int startYearMonth = Integer
                .parseInt(new Datetime(yearMonth).cut(Datetime.DateType.Month).getYearMonth());

        Map<String, Double> originalDeprecationAmountMap = new HashMap<>();
        Map<String, Double> amountYearMap = new HashMap<>();
        // When no cards match, the detail query is skipped and both maps stay empty, so every sum
        // falls to zero.
        if (!Utils.isEmpty(list)) {
            String finalYearMonth = yearMonth;
            // 累计折旧 和 年折旧
            DataSet initAmount = EntityQuery.findDataSet(this, WareShareDetailEntity.class,
                    where -> where.eq("CorpNo_", this.getCorpNo()).in("AssetNo_", list)
                            .eq("Status_", 1).lte("YearMonth_", finalYearMonth));
            // Accumulated depreciation takes posted rows up to YearMonth, drops the YearMonth row
            // itself and sums the rest per asset, i.e. months strictly before it.
            originalDeprecationAmountMap = initAmount.records().stream()
                    .filter(row -> !finalYearMonth.equals(row.getString("YearMonth_")))
                    .collect(Collectors.groupingBy(g -> g.getString("AssetNo_"),
                            Collectors.summingDouble(s -> s.getDouble("Amount_"))));
            // Year depreciation sums posted rows from startYearMonth through YearMonth per asset,
            // including the current month.
            amountYearMap = initAmount.records().stream()
                    .filter(row -> row.getInt("YearMonth_") >= startYearMonth)
                    .collect(Collectors.groupingBy(g -> g.getString("AssetNo_"),
                            Collectors.summingDouble(s -> s.getDouble("Amount_"))));
        }
        ds.first();
        while (ds.fetch()) {
            // 获取类型名称
            ds.setValue("ClassName_", wareClassBatch.getOrDefault(
                    WareClassRecordEntity::getClassName_, ds.getString("Code_")));
            // A card with no change time shows its in-date instead; an empty CheckDate_ below
            // likewise takes InDate_ before Year and Between are derived from it.
            if (ds.getDatetime("ActionTime_").isEmpty()) {
                ds.setValue("ActionTime_", ds.getValue("InDate_"));
            }
            // 部门名称
            ds.setValue("DeptName", findDeptBatch.getOrDefault(DeptEntity::getName_,
                    ds.getString("DeptCode_")));
            // 预计残值=原值*预计残值率
            ds.setValue("SalvageValue",
                    Utils.roundTo(ds.getDouble("OriginalValue_") * ds.getDouble("SalvageValuePercent_"), -2));
            // 折旧方法
            ds.setValue(
                    "DeprecationMethod_",
                    TypeSet.getDeprecationMethod().get(String.valueOf(ds
                            .getInt("DeprecationMethod_"))));
            // 折旧科目名称
            ds.setValue("DrAccName", findBatch.getOrDefault(Acctype2Entity::getName_,
                    ds.getString("DrAccCode_")));
            // Between takes characters 5 to 7 of the CheckDate_ text, which are the month digits
            // of a yyyy-MM-dd value.
            if (ds.getFastDate("CheckDate_").isEmpty()) {
                ds.setValue("CheckDate_", ds.getValue("InDate_"));
            }
            // 建账日期，取年份
            ds.setValue("Year", ds.getFastDate("CheckDate_").getYear());
            // 尚可使用月数
            ds.setValue("LastDeprecation", ds.getDouble("TotalDeprecationMonth_") - ds.getDouble("DeprecationMonth_"));
            // 期末原值
            ds.setValue("EndValue", ds.getDouble("OriginalValue_"));
            // 本期折旧额
            ds.setValue("AmountMonth", (ds.getInt("Status_") == 0 ? 0 : ds.getDouble("WSDAmount_")));
            // Map values are rounded to two decimals; assets absent from a map get 0.
            String assetNo = ds.getString("AssetNo_");
            double amountYear = amountYearMap.get(assetNo) == null ? 0 : Utils.roundTo(amountYearMap.get(assetNo), -2);
            double originalDeprecationAmount = originalDeprecationAmountMap.get(assetNo) == null ? 0
                    : Utils.roundTo(originalDeprecationAmountMap.get(assetNo), -2);
            // 年折旧额
            ds.setValue("AmountYear_", amountYear);
            // 累计折旧（不含本月）
            ds.setValue("OriginalDeprecationAmount_", originalDeprecationAmount);
            // 期末折旧 =期初累计折旧 +  当月折旧额
            ds.setValue("EndAmount", ds.getDouble("OriginalDeprecationAmount_") + ds.getDouble("AmountMonth"));
            // 期末累计原值 = 期初原值 + 增加原值 + 减少原值(为负数)
            ds.setValue("EndValue", ds.getDouble("OriginalValue_") + ds.getDouble("OriginalInc_") + ds.getDouble("OriginalDec_"));
            // 期末金额  =期末累计原值 - 期末累计折旧
            ds.setValue("EndBalance", ds.getDouble("EndValue") - ds.getDouble("EndAmount"));
            // 期间
            ds.setValue("Between", ds.getString("CheckDate_").substring(5, 7));
        }
        // All enriched rows go to the output in one append after the loop.
        this.dataOut().appendDataSet(ds);
        return true;
    }

    // 新增资产
    public boolean append() throws DataException {
        // The asset-number lock is taken before the transaction opens and released in finally,
        // which runs only after try-with-resources has closed the transaction, so a second append
        // cannot read the maximum asset number until the first has finished. The lock is
        // reentrant, so getAssetNo taking it again does not block.
        SvrWareTranAF.ASSET_NO_LOCK.lock();
        try (Transaction tx = new Transaction(this)) {
            DataRow record = this.dataIn().head();
            String deptCode = record.getString("DeptCode_");
            // Validation runs before anything is written; Num_ must be positive because the unit
            // price is the original value divided by it.
            DataValidateException.stopRun(Lang.as("部门不得为空！"), Utils.isEmpty(deptCode));
            // 增加方式
            DataValidateException.stopRun(Lang.as("增加方式不得为空！"), Utils.isEmpty(record.getString("IncMethod_")));
            // 对固定资产编号的判空
            DataValidateException.stopRun(Lang.as("资产编号不得为空！"), Utils.isEmpty(record.getString("WareCode_")));
            // 原值
            DataValidateException.stopRun(Lang.as("原值不得为空！"), Utils.isEmpty(record.getString("OriginalValue_")));
            // 数量必须大于0
            DataValidateException.stopRun(Lang.as("数量不得小于等于0！"), record.getDouble("Num_") <= 0);

            FastDate checkDate = new FastDate();// 建账日期
            // An empty InDate_ means now; checkDate is today and is stored as both check and
            // change date.
            Datetime inDate = (Utils.isEmpty(record.getString("InDate_")) ? new Datetime()
                    : record.getDatetime("InDate_"));
            // The accounting-period lock check for the in-date month runs before any insert.
            TAppACLockedSet.checkFinancialColse(this, inDate.getYearMonth());
            // Writes the basic record, stock and card; the returned number is sent back in the
            // output head.
            String assetNo = appendToWareInfo(record, deptCode, inDate, checkDate);
            // 记下 assetNo_ 资产编号
            this.dataOut().head().setValue("AssetNo_", assetNo);

            // 固定资产才增加如下数据
            if (record.getEnum("AssetType_", AssetTypeEnum.class) == AssetTypeEnum.固定资产) {
                // Share records for the new asset are built with the three account codes from the
                // head.
                new CreateShareRecord(this, Arrays.asList(assetNo))
                        .run(record.getString("CrAccCode_"), record.getString("DrAccCode_"),
                                record.getString("FAAccCode_"));

                // 补折旧
                String startShare = inDate.getYearMonth();// 起始月
                // Catch-up: when the in-date lies in an earlier month, updateShareDetail runs once
                // per month from the in-date month up to but not including the current month; an
                // in-date three months back gives three calls. Year-month texts of equal length
                // compare in calendar order.
                if (startShare.compareTo(checkDate.getYearMonth()) < 0) {
                    SvrShareDetailFinish obj = Application.getBean(this, SvrShareDetailFinish.class);
                    for (String begin = startShare; begin
                            .compareTo(checkDate.getYearMonth()) < 0; begin = new Datetime(begin)
                                    .inc(Datetime.DateType.Month, 1).getYearMonth()) {
                        // The same service bean is reused; its head values are overwritten before
                        // each call.
                        obj.dataIn().head().setValue("YM_", begin);
                        obj.dataIn().head().setValue("AssetNo_", assetNo);
                        obj.updateShareDetail();
                    }
                }
            }
            // 提交事务
            tx.commit();
        } finally {
            SvrWareTranAF.ASSET_NO_LOCK.unlock();
        }
        return true;
    }

    /**
     * 创建会计凭证（手工生成）
     */
    public boolean createAccBook() throws DataException {
        // Builds a voucher for one card in a local DataSet and returns it through dataOut; nothing
        // is written to the database here.
        DataRow record = this.dataIn().head();
        String assetNo = record.getString("AssetNo_");

        if (Utils.isEmpty(assetNo)) {
            throw new DataValidateException(Lang.as("资产编号 %s 不得为空!"));
        }
        // 检查是否开启了资产与总账的连接
        if (!FinanceTools.isEnable(this, BusinessModuleImpl.PA)) {
            throw new DataValidateException(Lang.as("资产模组还未开启与总账连接，请先去系统参数设置！"));
        }
        // 获取资产卡片
        WareInfoEntity wareInfoEntity = EntityOne.open(this, WareInfoEntity.class, assetNo)
                .isEmptyThrow(
                        () -> new DataQueryException(String.format(Lang.as("不存在 %s 对应的资产资料"), assetNo)))
                .get();
        // A card that already has a voucher number is rejected.
        if (!Utils.isEmpty(wareInfoEntity.getToAccNo_())) {
            throw new DataValidateException(
                    String.format(Lang.as("该资产： %s 已存在会计凭证！"), assetNo));
        }

        // 生成会计凭证
        DataSet dataSet = new DataSet();
        // The description uses the name of the increase-method constant that matches the card's
        // stored method.
        String desc = String.format(Lang.as("资产卡片-%s"), WareInfoEntity.IncMethod
                .get(wareInfoEntity.getIncMethod_()).name());

        // Head values mark a draft: Status_ 0, Final_ false, AccType_ 0, and AssetNo_ links the
        // voucher back to the card.
        DataRow row = dataSet.head();
        row.setValue("TBDate_", wareInfoEntity.getInDate_());
        row.setValue("TB_", TBType.AC.name());
        row.setValue("TBNo_", TBType.AC.name());
        row.setValue("It_", 1);
        row.setValue("Status_", 0);
        row.setValue("Desc_", desc);
        row.setValue("Remark_", wareInfoEntity.getRemark_());
        row.setValue("AccType_", 0);
        row.setValue("Final_", false);
        row.setValue("AssetNo_", assetNo);

        //固定资产核算的一级科目
        String acc_1601 = AccBaseFactory.get(this).ACC_1100_ROOT();
        String acc_1601_Name = FinanceTools.GetAccName(this, acc_1601);
        // Both lines carry the original value, so debit equals credit: the first line debits the
        // fixed-asset root account, the second credits an account left blank.
        Double amount = wareInfoEntity.getOriginalValue_();
        dataSet.append().setValue("It_", 1).setValue("Pit_", 1).setValue("DrCr_", false)
                .setValue("AccCode_", acc_1601).setValue("Name_", acc_1601_Name)
                .setValue("Desc_", desc).setValue("DrAmount_", amount).setValue("Final_", false)
                .setValue("Amount_", amount);
        dataSet.append().setValue("It_", 2).setValue("Pit_", 1).setValue("DrCr_", true)
                .setValue("AccCode_", "").setValue("Name_", "").setValue("Desc_", desc)
                .setValue("CrAmount_", amount).setValue("Final_", false)
                .setValue("Amount_", amount);
        dataOut().appendDataSet(dataSet, true);
        return true;
    }

    /**
     * Runs inside append's transaction, so the basic record, stock change, card and log are
     * committed together, and none is committed if a later check here throws.
     */
    private String appendToWareInfo(DataRow record, String deptCode, Datetime inDate, FastDate checkDate)
            throws DataException {
        // 分类资料
        String wareCode = record.getString("WareCode_");
        // The head's WareCode_ is treated as a class code: it must exist as a class record and is
        // stored as the card's ClassCode_.
        EntityOne.open(this, WareClassEntity.class, wareCode).isEmptyThrow(() -> {
            return new DataQueryException(String.format(Lang.as("资产档案 %s 不存在！"), wareCode));
        });

        // 获取资产基本档，若不存在，则新增

        // 规格型号
        String wareSpec = record.getString("WareSpec_");
        // Cards of the same class and spec share one basic record; a spec not yet seen gets a
        // freshly generated ware code.
        String wareInfoWareCode = getWareCode(wareCode, wareSpec);
        String unit = record.getString("Unit_");
        double num = record.getDouble("Num_");
        // A missing basic record is created with zero stock and then raised by the quantity, so a
        // new record ends with stock equal to Num_.
        createWareBasic(wareInfoWareCode, wareCode, record.getString("WareName_"), unit, wareSpec);
        // 修改基本档中的库存量
        updateWareStock(wareInfoWareCode, num);

        // 原值
        double originalValue = record.getDouble("OriginalValue_");
        EntityMany<WareInfoEntity> entityMany = EntityMany.open(this, WareInfoEntity.class, where -> {
            where.eq("WareCode_", wareInfoWareCode);
        });
        // The next asset number is taken for the resolved ware code, not for the class code.
        String assetNo = getAssetNo(wareInfoWareCode);
        // Both the salvage percent and the depreciation method must be non-empty and non-zero.
        DataValidateException.stopRun(Lang.as("固定资产预计净残值率未设置"),
                Utils.isEmpty(record.getString("SalvageValuePercent_"))
                        || record.getDouble("SalvageValuePercent_") == 0);
        DataValidateException.stopRun(Lang.as("固定资产折旧方法未设置"),
                Utils.isEmpty(record.getString("DeprecationMethod_"))
                        || record.getDouble("DeprecationMethod_") == 0);
        // 预计残值
        double netSalvage = Utils.roundTo(record.getDouble("SalvageValuePercent_") * originalValue, -4);
        // Example: original value 10000 with salvage percent 0.05 gives net salvage 500; with
        // quantity 4 the stored unit price is 10000 / 4 = 2500.
        DataValidateException.stopRun(Lang.as("预计净残值不得大于固定资产原值"), netSalvage > originalValue);
        DataValidateException.stopRun(Lang.as("预计净残值不得小于0"), netSalvage < 0);
        // 预计使用月数
        int totalDeprecationMonth = record.getInt("ServiceLife_");
        IncMethod incMethod = record.getEnum("IncMethod_", IncMethod.class);
        AssetTypeEnum assetType = record.getEnum("AssetType_", AssetTypeEnum.class);

        // The new card starts with no depreciation taken, status 可领用, the current user as owner
        // and the department in both department fields; ServiceLife_ is stored as the total
        // depreciation months.
        entityMany.insert(item -> {
            item.setClassCode_(wareCode);
            item.setWareCode_(wareInfoWareCode);
            item.setWareSpec_(wareSpec);
            item.setAssetType_(assetType.ordinal());
            item.setAssetNo_(assetNo);
            item.setUnit_(unit);
            item.setDeptCode_(deptCode);
            item.setCustodyDeptCode_(deptCode);
            item.setUserCode_(this.getUserCode());
            item.setPrice_(Utils.roundTo(originalValue / num, -2));
            item.setNum_(num);
            item.setUseStatus_(AssetStatus.可领用.ordinal());
            item.setRemark_(record.getString("Remark_"));

            item.setAccessEquip_(record.getString("AccessEquip_"));
            item.setVerify_(record.getString("Verify_"));
            item.setDocumentStaff_(record.getString("DocumentStaff_"));
            item.setSupplier_(record.getString("Supplier_"));
            item.setProducerArea_(record.getString("ProducerArea_"));
            item.setProducer_(record.getString("Producer_"));
            item.setRate_(record.getDouble("Rate_"));
            item.setLocation_(record.getString("Location_"));
            item.setEconomicUse_(record.getString("EconomicUse_"));
            item.setWorkUnit_(record.getString("WorkUnit_"));
            item.setCheckDate_(checkDate);
            item.setChangeDate_(checkDate);
            item.setInDate_(inDate);
            item.setOriginalValue_(originalValue);
            item.setDeprecationMethod_(record.getInt("DeprecationMethod_"));
            item.setNetSalvage_(netSalvage);
            item.setTotalDeprecationMonth_(totalDeprecationMonth);
            item.setOriginalDeprecationAmount_(0.0);
            item.setDeprecationMonth_(0);
            item.setDeprecationAmount_(0.0);
            item.setSalvageValue_(originalValue);
            item.setIncMethod_(incMethod.title());
        });
        // 记录资产异动日志
        new SvrWareInfoLogs(this).setCorpNo(this.getCorpNo()).setDeptCode(deptCode)
                .setUserCode(this.getUserCode()).setAssetNo(assetNo).setTb("")
                .setTbNo("").setIt(0).setAction(SvrWareInfoLogs.ActionType.生效.ordinal())
                .setActionTime(new Datetime())
                .setRemark(Lang.as("固定资产增加方式"))
                .setIncMethod(incMethod.name())
                .save();
        return assetNo;
    }

    /**
     * Adds num to the basic record's stock; a missing record raises a query error.
     */
    private void updateWareStock(String wareCode, double num) throws DataQueryException {
        EntityOne.open(this, WareBasicEntity.class, where -> {
            where.eq("WareCode_", wareCode);
        }).isEmptyThrow(() -> {
            return new DataQueryException(Lang.as("资产基本档不存在"));
        }).update(item -> {
            item.setStock_(item.getStock_() + num);
        });
    }

    /**
     * Takes the largest last-five-character suffix among the ware code's asset numbers, adds one
     * and pads to five digits; ifnull yields 0 when there are no cards, so the first number ends
     * in 00001, and a maximum of 00012 gives 00013.
     */
    private String getAssetNo(String wareCode) {
        ReentrantLock lock = SvrWareTranAF.ASSET_NO_LOCK;
        try {
            lock.lock();
            MysqlQuery classInfo = new MysqlQuery(this);
            classInfo.add("select ifnull(Max(RIGHT(AssetNo_,5)),0) as MaxAssetNo_ from %s",
                    "ware_info");
            classInfo.add("where CorpNo_='%s'", this.getCorpNo());
            classInfo.add("and WareCode_='%s'", wareCode);
            classInfo.open();
            String assetNo = wareCode + String.format("%05d", classInfo.getInt("MaxAssetNo_") + 1);
            return assetNo.toUpperCase();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reuses the ware code of an existing basic record with the same class and spec, otherwise
     * generates a new one.
     */
    private String getWareCode(String classCode, String wareSpec) {
        MysqlQuery wareBasic = new MysqlQuery(this);
        wareBasic.add("select * from %s", "ware_basic");
        wareBasic.addWhere().eq("CorpNo_", this.getCorpNo()).eq("ClassCode_", classCode)
                .eq("WareSpec_", wareSpec).build();
        wareBasic.open();
        if (wareBasic.eof()) {
            return createWareCode(classCode);
        } else {
            return wareBasic.getString("WareCode_");
        }
    }

    /**
     * 按分类生成新的资产代码
     */
    private String createWareCode(String classCode) {
        ReentrantLock lock = new ReentrantLock();
        try {
            lock.lock();
            // The last three characters of the class's ware codes are read as hexadecimal,
            // incremented, written as three hex digits and uppercased: a maximum of 00F becomes
            // 010, so class AB gets AB010; with no codes, 0 gives 001.
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select ifnull(Max(RIGHT(WareCode_,3)),0) as MaxWareCode_ from %s ",
                    "ware_basic");
            ds.add("where CorpNo_='%s'", this.getCorpNo());
            ds.add("and ClassCode_='%s'", classCode);
            ds.open();
            // 按十六进制解析后自增1
            String wareCode = classCode + String.format("%03x",
                    Integer.parseInt(ds.getString("MaxWareCode_"), 16) + 1);
            return wareCode.toUpperCase();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Inserts a basic record with zero stock, use and void quantities only when no record with
     * this ware code exists.
     */
    private void createWareBasic(String wareCode, String classCode, String wareName, String unit,
            String wareSpec) {
        EntityOne.open(this, WareBasicEntity.class, where -> {
            where.eq("WareCode_", wareCode);
        }).orElseInsert(item -> {
            item.setCorpNo_(this.getCorpNo());
            item.setClassCode_(classCode);
            item.setWareCode_(wareCode);
            item.setWareName_(wareName);
            item.setWareSpec_(wareSpec);
            item.setUnit_(unit);
            item.setStock_(0.0);
            item.setUseNum_(0.0);
            item.setVoidNum_(0.0);
        });
    }

    // 下载固定资产明细
    public boolean downloadDetail() throws DataValidateException, DataQueryException {
        // Returns one card in the head, together with its share-total status and the account codes
        // of one detail row.
        DataRow headIn = this.dataIn().head();
        String assetNo = headIn.getString("AssetNo_");
        if (Utils.isEmpty(assetNo)) {
            throw new DataValidateException(Lang.as("资产编号不允许为空！"));
        }
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select wi.*,wt.Finish_,wt.FinishYM_,wt.ShareDate_,wt.StartShare_,wd.DrAccCode_,wd.CrAccCode_,wd.FAAccCode_");
        ds.add("from %s wi", "ware_info");
        ds.add(
                "left join %s wt on wi.CorpNo_=wt.CorpNo_ and wi.AssetNo_=wt.AssetNo_",
                "ware_share_total");
        ds.add("left join %s wd on wi.CorpNo_=wd.CorpNo_ and wi.AssetNo_=wd.AssetNo_",
                "ware_share_detail");
        // The detail row chosen is the one whose month equals ShareDate_, or StartShare_ when
        // ShareDate_ is null or empty; the left joins keep the card even if no such row exists.
        ds.add("and wd.YearMonth_=if(wt.ShareDate_ is null or wt.ShareDate_='',wt.StartShare_,wt.ShareDate_)");
        ds.addWhere().eq("wi.CorpNo_", this.getCorpNo()).eq("wi.AssetNo_", assetNo).build();
        ds.openReadonly();

        if (ds.eof()) {
            throw new DataQueryException(
                    String.format(Lang.as("不存在的资产： %s ！"), assetNo));
        }
        DataRow head = this.dataOut().head();
        head.copyValues(ds.current());

        BatchCache<WareClassEntity> wareClass = EntityQuery.findBatch(this, WareClassEntity.class);
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // Class name and ware name both come from the class record keyed by the card's class code.
        head.setValue("ClassName_", wareClass.getOrDefault(WareClassEntity::getClassName_,
                head.getString("ClassCode_")));
        head.setValue("WareName_",
                wareClass.getOrDefault(WareClassEntity::getWareName_, head.getString("ClassCode_")));
        head.setValue("DeptName_",
                findDeptBatch.getOrDefault(DeptEntity::getName_, head.getString("DeptCode_")));
        head.setValue("CustodyDeptName_", findDeptBatch.getOrDefault(DeptEntity::getName_,
                head.getString("CustodyDeptCode_")));
        // 如果为固定资产
        if (head.getInt("AssetType_") == AssetTypeEnum.固定资产.ordinal()) {
            // For fixed assets the account names use getPName_ rather than getName_, and
            // IncMethod_ is turned from the stored title into the enum ordinal.
            BatchCache<Acctype2Entity> findBatch = EntityQuery.findBatch(this, Acctype2Entity.class);
            head.setValue("FAAccName_",
                    findBatch.getOrDefault(Acctype2Entity::getPName_, head.getString("FAAccCode_")));
            head.setValue("DrAccName_",
                    findBatch.getOrDefault(Acctype2Entity::getPName_, head.getString("DrAccCode_")));
            head.setValue("CrAccName_",
                    findBatch.getOrDefault(Acctype2Entity::getPName_, head.getString("CrAccCode_")));
            head.setValue("MrAccName_",
                    findBatch.getOrDefault(Acctype2Entity::getPName_, head.getString("MrAccCode_")));
            head.setValue("IncMethod_", WareInfoEntity.IncMethod.get(head.getString("IncMethod_")).ordinal());
            // 查询是否限制修改
            MysqlQuery cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select YearMonth_ from %s", "ware_share_detail");
            cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).eq("AssetNo_", assetNo)
                    .eq("Trans_", true).build();
            // One row is enough to know whether any detail row is already flagged Trans_;
            // HasAccNo_ is set true only then.
            cdsTmp.setMaximum(1);
            cdsTmp.openReadonly();
            if (!cdsTmp.eof()) {
                head.setValue("HasAccNo_", true);
            }
        }
        return true;
    }

    // 修改资产信息
    public boolean modify() throws DataValidateException, DataQueryException {
        DataRow headIn = this.dataIn().head();
        String assetNo = headIn.getString("AssetNo_");
        if (Utils.isEmpty(assetNo)) {
            throw new DataValidateException(Lang.as("资产编号不允许为空！"));
        }
        // All checks and updates share one transaction committed at the end; any thrown error
        // leaves the commit unreached.
        try (Transaction tx = new Transaction(this)) {
            // 找到资产卡片
            EntityOne<WareInfoEntity> wareInfo = EntityOne.open(this, WareInfoEntity.class, assetNo)
                    .isEmptyThrow(
                            () -> new DataQueryException(
                                    String.format(Lang.as("找不到资产卡片： %s ！"), assetNo)));
            WareInfoEntity wareInfoEntity = wareInfo.get();
            // 找到该资产的折旧明细
            if (wareInfoEntity.getAssetType_() == AssetTypeEnum.固定资产.ordinal()) {
                WareShareTotalEntity wareShareTotalEntity = EntityOne
                        .open(this, WareShareTotalEntity.class, assetNo)
                        .isEmptyThrow(() -> new DataQueryException(
                                String.format(Lang.as("找不到资产卡片： %s 的折旧明细！"), assetNo)))
                        .get();
                // A fixed asset whose share total is finished (Finish_ 1) cannot be modified; the
                // message names the finishing month.
                if (wareShareTotalEntity.getFinish_() == 1) {
                    throw new DataValidateException(
                            String.format(
                                    Lang.as("资产卡片： %s 已于 %s 年月结案，不允许修改！"),
                                    assetNo, wareShareTotalEntity.getFinishYM_()));
                }
            }
            // Captured before the update lambda; an absent IncMethod_ leaves the stored method
            // unchanged.
            boolean hasIncMethod = headIn.hasValue("IncMethod_");
            // 来源为资产进库单时，增加方式只能是直接购入
            if (headIn.hasValue("IncMethod_")) {
                IncMethod incMethod = headIn.getEnum("IncMethod_", IncMethod.class);
                String inTBNo = wareInfoEntity.getInTBNo_();
                // A card created from an in-document (InTBNo_ set) may only use 直接购入.
                if (!Utils.isEmpty(inTBNo) && incMethod != IncMethod.直接购入) {
                    throw new DataValidateException(
                            Lang.as("该资产卡片来源为资产进库单，增加方式必须为直接购入！"));
                }

                // Once a voucher exists, the method may be resent only if its title equals the
                // stored one; the error message links to that voucher.
                String toAccNo = wareInfoEntity.getToAccNo_();
                // 如果已经存在会计凭证，则不允许修改增加方式
                if (!Utils.isEmpty(toAccNo)
                        && !incMethod.title().equals(wareInfoEntity.getIncMethod_())) {
                    throw new DataValidateException(
                            String.format(Lang.as("该资产已存在会计凭证： %s ，不允许修改增加方式！"),
                                    String.format(
                                            "<a href='TFrmAccBook.modify?tbNo=%s-1'>%s</a>",
                                            toAccNo, toAccNo)));
                }
            }
            // The free-text fields are overwritten from the head on every call, the increase
            // method only when given.
            wareInfo.update(item -> {
                if (hasIncMethod) {
                    item.setIncMethod_(headIn.getEnum("IncMethod_", IncMethod.class).title());
                }
                item.setRemark_(headIn.getString("Remark_"));
                item.setAccessEquip_(headIn.getString("AccessEquip_"));
                item.setWorkUnit_(headIn.getString("WorkUnit_"));
                item.setEconomicUse_(headIn.getString("EconomicUse_"));
                item.setLocation_(headIn.getString("Location_"));
                item.setProducer_(headIn.getString("Producer_"));
                item.setProducerArea_(headIn.getString("ProducerArea_"));
                item.setSupplier_(headIn.getString("Supplier_"));
                item.setDocumentStaff_(headIn.getString("DocumentStaff_"));
                item.setVerify_(headIn.getString("Verify_"));
            });
            // 类别科目
            if (headIn.hasValue("DrAccCode_") || headIn.hasValue("CrAccCode_")
                    || headIn.hasValue("FAAccCode_")) {
                // Account codes change on all detail rows of the asset at once; the asset must
                // have detail rows and none may carry a voucher number, otherwise the change is
                // refused.
                EntityMany<WareShareDetailEntity> wareDetail = EntityMany
                        .open(this, WareShareDetailEntity.class, where -> {
                            where.eq("AssetNo_", assetNo);
                        })
                        .isEmptyThrow(
                                () -> new DataQueryException(String.format(
                                        Lang.as("找不到资产卡片： %s 的折旧明细！"), assetNo)));
                boolean isEmpty = wareDetail.stream()
                        .filter(e -> !Utils.isEmpty(e.getAccNo_()))
                        .findFirst()
                        .isEmpty();
                if (!isEmpty) {
                    throw new DataQueryException(
                            String.format(Lang.as("资产卡片： %s 已存在分摊凭证！"), assetNo));
                }
                // Only the codes present in the head are replaced; the others keep their values.
                wareDetail.updateAll(item -> {
                    if (headIn.hasValue("DrAccCode_")) {
                        item.setDrAccCode_(headIn.getString("DrAccCode_"));
                    }
                    if (headIn.hasValue("CrAccCode_")) {
                        item.setCrAccCode_(headIn.getString("CrAccCode_"));
                    }
                    if (headIn.hasValue("FAAccCode_")) {
                        item.setFAAccCode_(headIn.getString("FAAccCode_"));
                    }
                });
            }

            tx.commit();
        }
        return true;
    }
}
