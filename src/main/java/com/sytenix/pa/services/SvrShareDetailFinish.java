/*
 * Runs one month's asset cost-sharing pass. It posts every pending ware_share_detail row of month
 * YM_ into its ware_share_total row and its ware_info asset, then marks the detail row done.
 * Before changing anything it checks four things, in order: that the month is earlier than the
 * current one, that no unfinished total still has a pending detail from an earlier month, that no
 * row of the month has been transferred to an accounting voucher, and that no matching asset has a
 * draft disposal document. The two private helpers take a reusable query, rebuild it for one key
 * and post their edits. All of this happens inside one transaction.
 */
package com.sytenix.pa.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.pa.entity.WareShareTotalEntity;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.salary.entity.SalaryDeptAccEntity;

@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-03-26")
public class SvrShareDetailFinish extends CustomService {

    /**
     * 更新分摊明细状态
     *
     * @return 处理成功返回 true
     * @throws DataValidateException 校验不通过时抛出
     */
    public boolean updateShareDetail() throws DataValidateException {
        // 获取传入的数据
        var headIn = this.dataIn().head();
        // YM_ is mandatory; the optional AssetNo_ narrows every query below to a single asset.
        DataValidateException.stopRun(Lang.as("\u5e74\u6708\u4e0d\u5141\u8bb8\u4e3a\u7a7a"), !headIn.hasValue("YM_"));
        var ym = headIn.getString("YM_");

        // 检查 ym 是否小于当前年月
        var dataMax = new Datetime(ym).toMonthBof().compareTo(new Datetime().toMonthBof()) > -1;
        DataValidateException.stopRun(Lang.as("\u5206\u644a\u5e74\u6708\u9700\u8981\u5c0f\u4e8e\u5f53\u524d\u5e74\u6708"), dataMax);

        try (var tx = new Transaction(this)) {
            //说明：上个月必须完成作业再进行当月
            var mq = new MysqlQuery(this);
            mq.add("select YearMonth_,AssetNo_ from %s", "ware_share_detail");
            var mqWhere = mq.addWhere()
                    .eq("CorpNo_", this.getCorpNo())
                    .lt("YearMonth_", ym)
                    .eq("Status_", 0);
            if (headIn.hasValue("AssetNo_"))
                mqWhere.eq("AssetNo_", headIn.getString("AssetNo_"));
            mqWhere.build();
            mq.openReadonly();
            // The list may repeat an asset number once for each earlier pending month; it only
            // feeds an IN filter.
            var list = mq.records().stream().map(item -> item.getString("AssetNo_")).toList();
            if (!Utils.isEmpty(list)) {
                EntityMany.open(this, WareShareTotalEntity.class,
                                where -> where.in("AssetNo_", list)
                                        .eq("Finish_", false))
                        .isPresentThrow(() -> new DataValidateException(String.format(Lang.as(" %s \u5206\u644a\u5931\u8d25\uff0c\u539f\u56e0\uff1a\u8d44\u4ea7\u7f16\u53f7 %s \u5e74\u6708 %s \u672a\u8fdb\u884c\u6bcf\u6708\u5206\u644a\u4f5c\u4e1a "), ym, list, mq.getString("YearMonth_"))));
            }

            // 根据条件构建查询，获取符合条件的分摊明细数据
            MysqlQuery shareDetail = new MysqlQuery(this);
            shareDetail.add("select detail.* from %s as detail ", "ware_share_detail");
            // STuid_ links each detail to its total's UID_. Totals already marked finished are
            // excluded, so their details stay at Status_ 0.
            shareDetail.add("inner join %s as total on detail.STuid_=total.UID_", "ware_share_total");
            var detailWhere = shareDetail.addWhere()
                    .eq("detail.CorpNo_", this.getCorpNo())
                    .eq("detail.YearMonth_", ym)
                    .eq("total.Finish_", 0)
                    .eq("detail.Status_", 0);
            if (headIn.hasValue("AssetNo_"))
                detailWhere.eq("detail.AssetNo_", headIn.getString("AssetNo_"));
            detailWhere.build();
            // This query is opened for editing, not read-only, because the second loop edits and
            // posts its rows.
            shareDetail.open();

            // 遍历每条分摊明细数据
            while (shareDetail.fetch()) {
                var trans = shareDetail.getBoolean("Trans_");
                var accNo = shareDetail.getString("AccNo_");
                //检查分摊明细是否已经过账
                DataValidateException.stopRun(String.format(Lang.as("%s \u6708\u5206\u644a\u660e\u7ec6\u5df2\u7ecf\u629b\u8f6c\u5230\u4f1a\u8ba1\u51ed\u8bc1\uff0c\u4e0d\u5141\u8bb8\u518d\u6b21\u629b\u8f6c"), ym), trans || !Utils.isEmpty(accNo));
            }

            //检查是否有该资产的处置单在草稿
            var assetNos = shareDetail.records().stream().map(t -> t.getString("AssetNo_")).distinct().toList();
            if (!Utils.isEmpty(assetNos)) {
                var wareBF = new MysqlQuery(this);
                wareBF.add("select b.TBNo_,b.AssetNo_ from %s h", "ware_bfh");
                wareBF.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ware_bfb");
                wareBF.addWhere()
                        .eq("h.CorpNo_", this.getCorpNo())
                        .in("b.AssetNo_", assetNos)
                        .eq("h.Status_", 0)
                        .build();
                // A single matching draft is enough to refuse, so only one row is fetched and
                // named in the message.
                wareBF.setMaximum(1);
                wareBF.openReadonly();
                if (!wareBF.eof()) {
                    // The message embeds an HTML anchor to the disposal document's edit form.
                    throw new DataValidateException(String.format(
                            Lang.as("%s\u5e74\u6708\u6298\u65e7\u5931\u8d25\uff0c\u8d44\u4ea7\u5904\u7f6e\u5355 %s \u5b58\u5728\u8d44\u4ea7 %s\u7684\u8349\u7a3f\u5355\u636e\uff0c\u8bf7\u751f\u6548\u6216\u79fb\u9664\u540e\u518d\u8fdb\u884c\u6298\u65e7"),
                            ym, String.format("<a href='FrmWareTranBF.modify?tbNo=%s'>%s</a>", wareBF.getString("TBNo_"), wareBF.getString("TBNo_")),
                            wareBF.getString("AssetNo_")
                    ));
                }
            }

            //公共变量，防止多次new 浪费内存
            var shareTotal = new MysqlQuery(this);
            var wareInfo = new MysqlQuery(this);

            // 重置状态，遍历每条分摊明细数据
            shareDetail.first();
            while (shareDetail.fetch()) {
                var totalUid = shareDetail.getInt("STuid_");
                var assetNo = shareDetail.getString("AssetNo_");
                var amount = shareDetail.getDouble("Amount_");

                // 更新分摊总表数据
                updateShareTotal(shareTotal, totalUid, amount, shareDetail.getString("YearMonth_"));

                // 更新资产折旧月份数、折旧金额、残值
                updateWareInfo(wareInfo, assetNo, amount);

                String drAccCode = shareDetail.getString("DrAccCode_");

                // 根据部门获取对应的借方科目
                var dept = EntityOne.open(this, SalaryDeptAccEntity.class, wareInfo.getString("DeptCode_"));
                // The detail's own DrAccCode_ is kept unless the department's account entry exists
                // and has a non-empty code.
                if (dept.isPresent() && !Utils.isEmpty(dept.get().getDr_acc_code_())) {
                    drAccCode = dept.get().getDr_acc_code_();
                }

                // 更新分摊明细数据
                shareDetail.edit();
                // Status_ 1 is what removes the row from this method's Status_ 0 filters on later
                // runs.
                shareDetail.setValue("Status_", 1);
                shareDetail.setValue("DrAccCode_", drAccCode);
                shareDetail.post();
            }

            // Nothing before this point is committed, so any exception above leaves the totals,
            // assets and details uncommitted.
            tx.commit();
        }
        return true;
    }

    /**
     * Applies one month of depreciation to the asset. For example, DeprecationMonth_ 5,
     * DeprecationAmount_ 500 and SalvageValue_ 900 with amount 100 become 6, 600 and 800.
     */
    private void updateWareInfo(MysqlQuery wareInfo, String assetNo, double amount) {
        wareInfo.clear();
        wareInfo.add("select * from %s", "ware_info");
        wareInfo.addWhere()
                .eq("CorpNo_", this.getCorpNo())
                .eq("AssetNo_", assetNo)
                .build();
        wareInfo.open();

        // 更新资产数据
        wareInfo.edit();
        wareInfo.setValue("DeprecationMonth_", wareInfo.getInt("DeprecationMonth_") + 1);
        wareInfo.setValue("DeprecationAmount_", wareInfo.getDouble("DeprecationAmount_") + amount);
        wareInfo.setValue("SalvageValue_", wareInfo.getDouble("SalvageValue_") - amount);
        wareInfo.post();
    }

    /**
     * Adds one month and the amount to the total, and records ym as its last sharing month.
     */
    private void updateShareTotal(MysqlQuery shareTotal, int totalUid, double amount, String ym) {
        shareTotal.clear();
        shareTotal.add("select * from %s", "ware_share_total");
        // The key values are formatted straight into the SQL text rather than built through
        // addWhere.
        shareTotal.add("where UID_='%d' and CorpNo_='%s'", totalUid, getCorpNo());
        shareTotal.open();

        var shareMonth = shareTotal.getInt("ShareMonth_") + 1;
        shareTotal.edit();
        shareTotal.setValue("ShareMonth_", shareMonth);
        shareTotal.setValue("CountAmount_", shareTotal.getDouble("CountAmount_") + amount);
        shareTotal.setValue("ShareDate_", ym);

        // 如果总表分摊月份等于总月数，则更新分摊总表状态为已完成状态
        if (shareMonth == shareTotal.getInt("Month_")) {
            shareTotal.setValue("Finish_", 1);
            shareTotal.setValue("FinishYM_", ym);
        }
        shareTotal.post();
    }

}
