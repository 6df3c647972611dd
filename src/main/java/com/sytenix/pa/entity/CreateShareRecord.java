/*
 * Builds amortisation schedules for the listed assets of the caller's corporation, each made of
 * one ware_share_total header and one ware_share_detail row per month. run takes the credit, debit
 * and depreciation accounts from the asset's class, while run with three codes forces the given
 * accounts. reCreate first deletes the asset's existing 原值 headers and their details. Each loop
 * calls init to load one asset into the instance fields, then createShareTotal, which posts the
 * header and passes its UID_ to createShareDetail. Because the fields hold one asset at a time,
 * init must precede every createShareTotal.
 */
package com.sytenix.pa.entity;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.plugins.PluginFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import site.diteng.common.pa.entity.WareShareDetailEntity;
import site.diteng.common.pa.services.Plugin_SvrWareShareDetailCost;
import site.diteng.common.salary.entity.SalaryDeptAccEntity;

@LastModified(main = "王五", name = "王五", date = "2024-03-05")
public class CreateShareRecord implements Runnable {
    private final IHandle handle;
    private final List<String> assetList;
    private String assetNo;
    private double amount; // 摊销合计金额
    /**
     * Used as the divisor and the loop bound in createShareDetail. A value of 0 leaves the loop
     * empty, so the header gets no detail rows.
     */
    private int monthTotal; // 总摊销月数
    private int type;
    private int source; // 月摊类型
    private Datetime buyDate;
    private Datetime startShare;
    private String crAccCode; // 对方科目
    private String drAccCode; // 借方科目
    private String faAccCode; // 累计折旧科目
    private String name; // 简述
    private Datetime checkDate;
    /**
     * When non-zero, this amount drives the first- and last-month adjustment in createShareDetail.
     */
    private double originalDeprecationAmount;
    // 领用部门
    private String deptCode;

    public CreateShareRecord(IHandle handle, List<String> assetList) {
        this.handle = handle;
        this.assetList = assetList;
    }

    @Override
    public void run() {
        // An empty list returns before any query is built.
        if(assetList.isEmpty()) {
            return;
        }
        BuildQuery builder = new BuildQuery(handle);
        builder.byField("wi.CorpNo_", handle.getCorpNo());
        builder.byRange("wi.AssetNo_", assetList.toArray(new String[0]));
        // The inner join skips any asset whose ClassCode_ has no ware_class row in the same
        // corporation.
        builder.add("select wi.*,wc.CrAccCode_,wc.DrAccCode_,wc.FAAccCode_ from %s wi",
                "ware_info");
        builder.add("inner join %s wc on wc.CorpNo_=wi.CorpNo_ and wi.ClassCode_=wc.ClassCode_",
                "ware_class");
        MysqlQuery ds = builder.open();
        while(ds.fetch()) {
            init(ds.current());
            createShareTotal();
        }
    }

    /**
     * Skips the class join and writes the three given codes into each fetched row, so init reads
     * them like the joined columns. init still replaces the debit code with the department's
     * account when one is set.
     */
    public void run(String crAccCode, String drAccCode, String faAccCode) {
        if(assetList.isEmpty()) {
            return;
        }
        BuildQuery builder = new BuildQuery(handle);
        builder.byField("wi.CorpNo_", handle.getCorpNo());
        builder.byRange("wi.AssetNo_", assetList.toArray(new String[0]));
        builder.add("select wi.* from %s wi",
                "ware_info");
        MysqlQuery ds = builder.open();
        while(ds.fetch()) {
            ds.current().setValue("CrAccCode_", crAccCode);
            ds.current().setValue("DrAccCode_", drAccCode);
            ds.current().setValue("FAAccCode_", faAccCode);
            init(ds.current());
            createShareTotal();
        }
    }

    /**
     * Rebuilds each asset's schedule. Deleting first means the It_ scan in createShareTotal no
     * longer sees the old headers, so numbering restarts at 1 and no second schedule is added
     * beside the old one.
     */
    public void reCreate() {
        if(assetList.isEmpty()) {
            return;
        }
        BuildQuery builder = new BuildQuery(handle);
        builder.byField("wi.CorpNo_", handle.getCorpNo());
        builder.byRange("wi.AssetNo_", assetList.toArray(new String[0]));
        builder.add("select wi.*,wc.CrAccCode_,wc.DrAccCode_,wc.FAAccCode_ from %s wi","ware_info");
        builder.add("inner join %s wc on wi.CorpNo_=wc.CorpNo_ and wi.ClassCode_=wc.ClassCode_",
                "ware_class");
        MysqlQuery ds = builder.open();
        while(ds.fetch()) {
            init(ds.current());
            deleteShareTotal();
            createShareTotal();
        }
    }

    private void deleteShareTotal() {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "ware_share_total");
        // Only headers of source 原值 are removed, and rows of other sources stay.
        ds.add("where CorpNo_='%s' and AssetNo_='%s'", handle.getCorpNo(), assetNo);
        ds.add("and Source_=%d", WareSourceEnum.原值.getKey());
        ds.open();
        while(ds.fetch()) {
            BatchScript deleteDetail = new BatchScript(handle);
            deleteDetail.add("delete from %s where CorpNo_='%s'",
                    "ware_share_detail", handle.getCorpNo());
            // Details point to their header through STuid_ = UID_, so they are deleted before the
            // header row itself.
            deleteDetail.add("and AssetNo_='%s' and STuid_=%d", assetNo, ds.getInt("UID_"));
            deleteDetail.exec();
            ds.delete();
        }
    }

    private void init(DataRow record) {
        assetNo = record.getString("AssetNo_");
        // The amount to amortise is original value minus net salvage, for example 10000 - 500 =
        // 9500.
        amount = Utils.roundTo(record.getDouble("OriginalValue_") - record.getDouble("NetSalvage_"), -2);
        monthTotal = record.getInt("TotalDeprecationMonth_");
        type = record.getInt("DeprecationMethod_");
        source = WareSourceEnum.原值.getKey();
        buyDate = record.getDatetime("InDate_");
        checkDate = record.getDatetime("CheckDate_");
        originalDeprecationAmount = record.getDouble("OriginalDeprecationAmount_");
        // Amortisation starts in the month after InDate_, so an asset received in March has April
        // as its first detail month.
        startShare = record.getDatetime("InDate_").inc(Datetime.DateType.Month, 1).toMonthBof();
        // The department's Dr_acc_code_ is used only when DeptCode_ is set, a SalaryDeptAccEntity
        // exists for it and that code is non-empty. Every other case falls back to the row's
        // DrAccCode_.
        String deptCode = record.getString("DeptCode_");
        if (!Utils.isEmpty(deptCode)) {
            EntityOne<SalaryDeptAccEntity> entity = EntityOne.open(handle, SalaryDeptAccEntity.class, deptCode);
            if(entity.isPresent()) {
                if(!Utils.isEmpty(entity.get().getDr_acc_code_())) { 
                    drAccCode = entity.get().getDr_acc_code_();
                } else {
                    drAccCode = record.getString("DrAccCode_");
                }
            }else{
                drAccCode = record.getString("DrAccCode_");
            }
        } else {
            drAccCode = record.getString("DrAccCode_");
        }
        crAccCode = record.getString("CrAccCode_");
        faAccCode = record.getString("FAAccCode_"); // 累计折旧科目
        // Every detail row is written with an empty Name_.
        name = "";

        this.deptCode = record.getString("DeptCode_");

    }

    private void createShareTotal() {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "ware_share_total");
        ds.add("where CorpNo_='%s' and AssetNo_='%s'", handle.getCorpNo(), assetNo);
        ds.add("and Source_=%d", WareSourceEnum.原值.getKey());
        ds.open();
        // 已变动部份取最大值作为递增值
        int it = 0;
        while(ds.fetch()) {
            if(ds.getInt("It_") > it) {
                it = ds.getInt("It_");
            }
        }

        // The row is appended to the same query, so post inserts it into ware_share_total. The
        // UID_ read after the post links the details to this header.
        ds.append();
        ds.setValue("CorpNo_", handle.getCorpNo());
        ds.setValue("AssetNo_", assetNo);
        it++;
        ds.setValue("It_", it);
        ds.setValue("Amount_", amount);// 摊销总金额
        ds.setValue("Month_", monthTotal);
        // A new header starts with nothing amortised: ShareMonth_ and CountAmount_ are 0 and
        // Finish_ is false.
        ds.setValue("ShareMonth_", 0);
        ds.setValue("CountAmount_", 0);
        ds.setValue("Type_", type);
        ds.setValue("Source_", source);
        ds.setValue("Finish_", false);
        ds.setValue("StartShare_", startShare.getYearMonth());
        ds.setValue("BuyDate_", buyDate);
        ds.setValue("AppDate_", new Datetime());
        ds.setValue("AppUser_", handle.getUserCode());
        ds.post();
        // 生成分摊明细
        createShareDetail(ds.getInt("UID_"));
    }

    private void createShareDetail(int stUid) {
        EntityMany<WareShareDetailEntity> entity = EntityMany.open(handle, WareShareDetailEntity.class, where -> {
            where.eq("AssetNo_", assetNo);
            where.eq("STuid_", stUid);
        });
        Datetime yearMonth = startShare;
        // The monthly share is amount / monthTotal, rounded. Every month but the last adds its
        // share to totalAmount, and the last month takes the remainder so the rows sum to amount.
        // For example, 1000 over 3 months gives 333.33, 333.33 and 1000 - 666.66 = 333.34.
        double detailAmount = Utils.roundTo((amount / monthTotal), -2);
        double totalAmount = 0;
        double disparityAmount = 0;
        if (originalDeprecationAmount != 0) {
            // Compares the recorded amount with what the schedule would have charged over the
            // months from startShare to CheckDate_. For example, with a monthly share of 100, 4
            // months and 450 recorded, initAmount is 400 and the disparity is 50.
            int month = checkDate.subtract(Datetime.DateType.Month, startShare);
            if (month < monthTotal) {
                double initAmount = Utils.roundTo(detailAmount * month, -2);
                disparityAmount = Utils.roundTo((originalDeprecationAmount - initAmount), -2);
            }
        }

        List<WareShareDetailEntity> list = new ArrayList<>();
        for (int i = 0; i < monthTotal; i++) {
            WareShareDetailEntity detail = new WareShareDetailEntity();
            detail.setCorpNo_(handle.getCorpNo());
            detail.setYearMonth_(yearMonth.getYearMonth());
            detail.setSTuid_(stUid);
            detail.setAssetNo_(assetNo);
            detail.setName_(name);
            if (monthTotal == i + 1) // 最后一笔
                detailAmount = Utils.roundTo((amount - totalAmount), -2);
            else
                totalAmount = Utils.roundTo((detailAmount + totalAmount), -2);
            detail.setAmount_(detailAmount);
            // The first month gets the disparity added and the last month gets it subtracted, so
            // the total stays equal to amount. In the example the first month is 150 and the last
            // is 50 lower. A one-month schedule is skipped because both adjustments would hit the
            // same row.
            if (disparityAmount != 0 && i == 0 && monthTotal > 1) {
                detail.setAmount_(detailAmount + disparityAmount);
            }
            if(disparityAmount != 0 && i+1 == monthTotal && monthTotal > 1) {
                detail.setAmount_(detailAmount - disparityAmount);
            }
            detail.setCrAccCode_(crAccCode);
            detail.setDrAccCode_(drAccCode);
            detail.setFAAccCode_(faAccCode);
            detail.setTrans_(false);
            detail.setAccNo_(""); // 凭证号
            detail.setDeptCode_(deptCode);
            list.add(detail);
            yearMonth = yearMonth.inc(Datetime.DateType.Month, 1);
        }
        // All rows are inserted in one call. The plugin then receives the entities of this
        // EntityMany, which was opened filtered on this asset and header UID_.
        entity.insert(list);
        Optional<Plugin_SvrWareShareDetailCost> pluginsOne = PluginFactory.getPlugin(handle,
                Plugin_SvrWareShareDetailCost.class);
        // The cost plugin is optional, and without it the details stay as inserted.
        if (pluginsOne.isPresent()) {
            pluginsOne.get().append(handle, entity.stream().collect(Collectors.toList()));
        }
    }
}
