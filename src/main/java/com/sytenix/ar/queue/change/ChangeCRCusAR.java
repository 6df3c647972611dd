/*
 * Moves customer receipts, held as ARCashH headers with ARCashB detail rows, from one customer to
 * a target customer as the receipt executor of a customer-change queue. groupTBNo turns queued
 * source numbers into receipt numbers through the parent's old-to-new map, and changeAll tells
 * whether every detail row of a receipt comes from the queue. wholeOrderChange retargets a whole
 * receipt and its statement's customer. splitTBNo moves only the matching detail rows onto a
 * freshly numbered receipt for the target customer, builds a new statement for it, and reduces the
 * original receipt and the original statement line. The detail rows of each new receipt collect in
 * newArb, which callback later reads to notify plugins.
 */
package com.sytenix.ar.queue.change;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.ar.entity.QFConversionDetailEntity;
import com.sytenix.ar.queue.data.OldChangeNew;
import com.sytenix.ar.queue.data.QueueChangeCRCusData;
import com.sytenix.cash.entity.Arcashb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.EnableBusiCenterMode;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.ar.entity.CRBillBEntity;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.cargo.services.Plugin_SvrArrangeCarModifyChild_Center;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.sign.FplServices;

/**
 * A Spring singleton-style component, so newArb keeps its rows across every split handled by the
 * same instance until callback reads them.
 */
@Component
@LastModified(main = "王明", name = "赵强", date = "2024-04-28")
public class ChangeCRCusAR extends ChangeCRCus {
    /**
     * Used only when the FrmCurrencyRate menu is ordered, to format amounts per currency and
     * convert them to the default currency.
     */
    @Autowired
    public CurrencyRate currencyRate;
    /**
     * Collects the ARCashB rows of each receipt that createNewOrder creates; callback reads their
     * TBNo_ values.
     */
    private final DataSet newArb = new DataSet();

    /**
     * Maps each queued number to the receipt number in its OldChangeNew entry, skipping numbers
     * with no entry; distinct keeps the first-seen order, so two numbers on receipt R1 give just
     * [R1].
     */
    @Override
    public List<String> groupTBNo(IHandle handle, QueueChangeCRCusData entity) {
        Map<String, OldChangeNew> oldChangeNew = getSupChangeCRCus().getOldChangeNew();
        List<String> tbNos = new ArrayList<>();
        entity.getTcNos().forEach(item -> {
            OldChangeNew changeNew = oldChangeNew.get(item.getTcNo());
            if (changeNew != null) tbNos.add(changeNew.getArApValue());
        });
        return tbNos.stream().distinct().toList();
    }

    @Override
    public void splitTBNo(IHandle handle, String tbNo, QueueChangeCRCusData entity) throws Exception {
        // The header and all detail rows of the receipt being split are loaded before anything is
        // moved.
        MysqlQuery queryH = new MysqlQuery(handle);
        queryH.add("select * from %s", "ARCashH");
        queryH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        queryH.open();

        MysqlQuery queryB = new MysqlQuery(handle);
        queryB.add("select * from %s", "ARCashB");
        queryB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        queryB.open();

        // Only detail rows whose SrcNo_ is a key in this shared map are moved; all others stay on
        // the original receipt.
        Map<String, OldChangeNew> oldChangeNew = getSupChangeCRCus().getOldChangeNew();

        // 迭代明细表
        double amount = 0;
        // Drawn once before the loop, so every moved row lands on the same new receipt.
        String arNo = BuildTBNo.CreateOfTB(handle, TBType.AR);
        // Moved rows are numbered from 2 because createNewOrder later adds its own summary row as
        // It_ 1 on the same receipt.
        int it = 2;
        while (queryB.fetch()) {
            String crNo = queryB.getString("CRNo_");
            Integer crIt = queryB.getInt("CRIt_");
            String srcNo = queryB.getString("SrcNo_");
            if (oldChangeNew.containsKey(srcNo)) {
                // Re-keys the existing row in place to the new receipt number and line, rather
                // than copying it.
                queryB.edit();
                queryB.setValue("TBNo_", arNo);
                queryB.setValue("It_", it);
                queryB.post();

                // 回写应收对账单收款金额
                rewriteBillAmount(handle, crNo, crIt, TBStatusEnum.已生效, queryH.getString("TBNo_"), queryB.getString("SrcNo_"), queryB.getDouble("BillAmount_"), queryH.getFastDate("TBDate_"));

                // Records the original receipt number for the source and then its new receipt and
                // line in the parent's bookkeeping.
                putOldValue(srcNo, queryH.getString("TBNo_"));
                putNewValue(srcNo, arNo, it);

                // Running total of the moved BillAmount_ values, rounded to two decimals at each
                // step; moving rows of 120.50 and 79.50 gives 200.00.
                amount = Utils.roundTo(amount + queryB.getDouble("BillAmount_"), -2);
                it++;
            }
        }
        // Runs after the loop so the new receipt gets the full moved total; the original header
        // row serves as the template for the copy.
        createNewOrder(handle, arNo, queryH.current(), entity.getTargetCusCode(), amount);

        // The original receipt keeps the remainder, so a 500.00 receipt that moved 200.00 drops to
        // 300.00.
        amount = Utils.roundTo(queryH.getDouble("Amount_") - amount, -2);
        queryH.edit();
        // Without the currency menu both amounts are equal; with it, Amount_ is formatted in the
        // receipt's currency and OriAmount_ is converted by ExRate_, so 300 at rate 7 becomes 2100
        // in the default currency.
        if (!CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
            queryH.setValue("Amount_", amount);
            queryH.setValue("OriAmount_", amount);
        } else {
            queryH.setValue("Amount_", currencyRate.formatAmount(handle, queryH.getString("Currency_"), amount));
            queryH.setValue("OriAmount_", currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle), amount * queryH.getDouble("ExRate_")));
        }
        queryH.post();

        // One statement line describing the reduced receipt: ReduceAmount_ is its new amount and
        // Amount_ is the negation of that, so 300.00 becomes -300.00.
        DataSet crData = new DataSet();
        crData.append();
        crData.setValue("TBNo_", queryH.getString("TBNo_"));
        crData.setValue("TBDate_", queryH.getFastDate("TBDate_"));
        crData.setValue("TB_", queryH.getString("TB_"));
        crData.setValue("AddAmount_", 0);
        crData.setValue("ReduceAmount_", queryH.getDouble("Amount_"));
        crData.setValue("Amount_", Utils.roundTo(queryH.getDouble("Amount_") * -1, -2));
        // BillAmount_ 需收款金额
        crData.setValue("BillAmount_", Utils.roundTo(queryH.getDouble("RemainAmount_") - queryH.getDouble("Amount_"), -2));
        crData.setValue("Subject_", Lang.as("客户月结收款"));
        crData.setValue("Remark_", queryH.getString("Remark_"));
        crData.setValue("ManageNo_", queryH.getString("ManageNo_"));
        // The receipt's CardNo_ goes to ObjCode_ and its ObjCode_ (the customer) goes to CusCode_,
        // matching the layout creatorCR and modifyCR read.
        crData.setValue("ObjCode_", queryH.getString("CardNo_"));
        crData.setValue("CusCode_", queryH.getString("ObjCode_"));
        crData.setValue("Final_", queryH.getString("Final_"));
        crData.setValue("BillNo_", queryH.getString("BillNo_"));
        crData.setValue("SrcTB_", TBType.AR.name());
        // TBNo_ and SrcNo_ both hold the original receipt number; modifyCR finds the statement
        // line by TBNo_ and writes SrcNo_ back to it.
        crData.setValue("SrcNo_", queryH.getString("TBNo_"));
        // 修改结账单信息
        modifyCR(handle, queryH.getString("BillNo_"), crData);
    }

    /**
     * Precondition: no receipt with tbNo exists yet, otherwise a DataValidateException is thrown
     * before anything is written.
     */
    private void createNewOrder(IHandle handle, String tbNo, DataRow head, String cusCode, double amount) throws DataValidateException, WorkingException {
        BatchCache<CusInfoEntity> cusBatch = EntityQuery.findBatch(handle, CusInfoEntity.class);
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "ARCashH");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        dsH.open();
        if (!dsH.eof()) {
            throw new DataValidateException(String.format(Lang.as("收款单 %s 已存在，请重新新增！"), tbNo));
        }

        dsH.append();
        // Copies every column of the original header, then overrides the number and customer; the
        // name falls back to the customer code when the customer is not found.
        dsH.copyRecord(head);
        dsH.setValue("TBNo_", tbNo);
        dsH.setValue("ObjCode_", cusCode);
        dsH.setValue("ObjName_", cusBatch.getOrDefault(CusInfoEntity::getName_, cusCode));

        // Same currency rule as in splitTBNo, but applied to the moved total instead of the
        // remainder.
        if (!CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
            dsH.setValue("Amount_", amount);
            dsH.setValue("OriAmount_", amount);
        } else {
            dsH.setValue("Amount_", currencyRate.formatAmount(handle, dsH.getString("Currency_"), amount));
            dsH.setValue("OriAmount_", currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle), amount * dsH.getDouble("ExRate_")));
        }
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.setValue("AppDate_", new Datetime());
        dsH.setValue("AppUser_", handle.getUserCode());
        // Dropping UID_ keeps the copied row from inserting with the original header's key value.
        dsH.current().remove("UID_");
        dsH.post();

        // Opening by the new number also loads the rows splitTBNo already moved here, so dsB holds
        // them together with the appended It_ 1 summary row.
        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select * from %s", "ARCashB");
        dsB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        dsB.open();
        dsB.append();
        dsB.setValue("CorpNo_", handle.getCorpNo());
        dsB.setValue("TBNo_", tbNo);
        dsB.setValue("It_", 1);
        dsB.setValue("Subject_", head.getString("Subject_"));
        dsB.setValue("Amount_", amount);
        dsB.post();

        // 创建新的应收对账单
        DataSet crData = new DataSet();
        // The new statement line mirrors the new receipt: ReduceAmount_ is its amount and Amount_
        // is the negation.
        crData.append();
        crData.setValue("TBNo_", dsH.getString("TBNo_"));
        crData.setValue("TBDate_", dsH.getFastDate("TBDate_"));
        crData.setValue("TB_", dsH.getString("TB_"));
        crData.setValue("AddAmount_", 0);
        crData.setValue("ReduceAmount_", dsH.getDouble("Amount_"));
        crData.setValue("Amount_", Utils.roundTo(dsH.getDouble("Amount_") * -1, -2));
        // BillAmount_ 需收款金额
        crData.setValue("BillAmount_", Utils.roundTo(dsH.getDouble("RemainAmount_") - dsH.getDouble("Amount_"), -2));
        crData.setValue("Subject_", Lang.as("客户月结收款"));
        crData.setValue("Remark_", dsH.getString("Remark_"));
        crData.setValue("ManageNo_", dsH.getString("ManageNo_"));
        crData.setValue("ObjCode_", dsH.getString("CardNo_"));
        crData.setValue("CusCode_", dsH.getString("ObjCode_"));
        crData.setValue("Final_", dsH.getString("Final_"));
        crData.setValue("BillNo_", dsH.getString("BillNo_"));
        crData.setValue("SrcTB_", TBType.AR.name());
        crData.setValue("SrcNo_", dsH.getString("TBNo_"));
        // The original receipt's statement supplies the header fields for the new statement, while
        // crData supplies the lines.
        this.creatorCR(handle, head.getString("BillNo_"), crData);

        // Added to the rows of the receipts split before, for callback, which reads the new receipt
        // numbers from these rows.
        newArb.appendDataSet(dsB);
    }

    @Override
    public void wholeOrderChange(IHandle handle, String tbNo, QueueChangeCRCusData entity) {
        BatchCache<CusInfoEntity> cusBatch = EntityQuery.findBatch(handle, CusInfoEntity.class);
        // Reads the receipt header by number; the customer code and name are replaced while all
        // amounts are left unchanged.
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "ARCashH");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        dsH.open();
        dsH.edit();
        dsH.setValue("ObjCode_", entity.getTargetCusCode());
        dsH.setValue("ObjName_", cusBatch.getOrDefault(CusInfoEntity::getName_, entity.getTargetCusCode()));
        dsH.post();
        // 修改结账单字段客户编号
        this.modifyCR(handle, dsH.getString("BillNo_"), entity.getTargetCusCode());
    }

    /**
     * Builds a new effective, final statement whose header copies date, currency, due date,
     * creation type and bill type from statement oldCrNo, and whose lines come from dataSet.
     */
    private void creatorCR(IHandle handle, String oldCrNo, DataSet dataSet) throws WorkingException, DataValidateException {
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select * from %s", "crbillh");
        head.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), oldCrNo);
        head.open();

        // Precondition: the freshly drawn statement number must not exist yet, or a
        // DataValidateException is thrown.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.CR);
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "crbillh");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        dsH.open();
        if (!dsH.eof()) {
            throw new DataValidateException(String.format(Lang.as("结账单 %s 已存在，请重新新增！"), tbNo));
        }
        dsH.append();
        // 新建单头
        dsH.setValue("CorpNo_", handle.getCorpNo());
        dsH.setValue("TBNo_", tbNo);
        dsH.setValue("TBDate_", head.getFastDate("TBDate_"));
        dsH.setValue("CusCode_", dataSet.getString("CusCode_"));
        dsH.setValue("Status_", TBStatusEnum.已生效);
        dsH.setValue("Final_", true);
        dsH.setValue("Currency_", head.getString("Currency_"));
        dsH.setValue("DueDate_", head.getFastDate("DueDate_"));
        dsH.setValue("CreateType_", head.getEnum("CreateType_", CreateBillEnum.class));
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.setValue("AppDate_", new Datetime());
        dsH.setValue("AppUser_", handle.getUserCode());
        dsH.setValue("CrBillType_", head.getInt("CrBillType_"));
        dsH.post();

        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select * from %s", "crbillb");
        dsB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        dsB.open();
        // 新建单身
        while (dataSet.fetch()) {
            dsB.append();
            // Line numbers follow the row position, so the first appended line gets It_ 1.
            int recNo = dsB.recNo();
            dsB.setValue("CorpNo_", handle.getCorpNo());
            dsB.setValue("TBNo_", tbNo);
            dsB.setValue("It_", recNo);
            dsB.setValue("SrcTB_", dataSet.getString("SrcTB_"));
            dsB.setValue("SrcNo_", dataSet.getString("SrcNo_"));
            // Copies only the listed descriptive columns from the input row; amounts are set
            // explicitly below.
            dsB.copyRecord(dataSet.current(), "Subject_", "BankAccount_", "BankNo_", "BankName_", "Remark_", "ObjCode_");
            dsB.setValue("AddAmount_", dataSet.getDouble("AddAmount_"));
            dsB.setValue("ReduceAmount_", dataSet.getDouble("ReduceAmount_"));
            dsB.setValue("Amount_", dataSet.getDouble("Amount_"));
            // Net amount is amount minus tax; with Amount_ -200 and no TaxAmount_ given,
            // NotAmount_ is -200.
            dsB.setValue("NotAmount_", dataSet.getDouble("Amount_") - dataSet.getDouble("TaxAmount_"));
            dsB.setValue("BillAmount_", dataSet.getDouble("BillAmount_"));
            dsB.setValue("TaxAmount_", dataSet.getDouble("TaxAmount_"));
            // Lines whose amount equals the amount to collect and whose type is AR are marked for
            // automatic offset; the comparison is an exact double equality.
            if (dataSet.getDouble("Amount_") == dataSet.getDouble("BillAmount_") && TBType.AR.name().equals(dataSet.getString("TB_"))) {
                // 应收
                dsB.setValue("ARStatus_", CRBillBEntity.ARStatusEnum.自动冲账);
            }
            dsB.setValue("Final_", true);
            dsB.post();

            // 回写来源单据的结账单号
            BillSource obj = SpringBean.get("billSource" + dataSet.getString("SrcTB_"), BillSource.class);
            obj.writeBillNo(handle, tbNo, dsB.getString("SrcNo_"), TBStatusEnum.已生效);
        }
        // Header totals are re-summed from every line of the new statement after all lines are
        // posted.
        double amount = dsB.records().stream().mapToDouble(row -> row.getDouble("Amount_")).sum();
        double billAmount = dsB.records().stream().mapToDouble(row -> row.getDouble("BillAmount_")).sum();
        double notAmount = dsB.records().stream().mapToDouble(row -> row.getDouble("NotAmount_")).sum();

        dsH.edit();
        dsH.setValue("Amount_", amount);
        dsH.setValue("BillAmount_", billAmount);
        dsH.setValue("NotAmount_", notAmount);
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
    }

    /**
     * Changes only the statement header's customer; its lines and amounts stay as they are.
     */
    private void modifyCR(IHandle handle, String tbNo, String cusCode) {
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "crbillh");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        dsH.open();

        dsH.edit();
        dsH.setValue("CusCode_", cusCode);
        dsH.post();
    }

    /**
     * Updates existing statement lines instead of adding lines; input rows with no line whose
     * SrcNo_ equals their TBNo_ are skipped.
     */
    private void modifyCR(IHandle handle, String tbNo, DataSet dataSet) {
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "crbillh");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        dsH.open();

        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select * from %s", "crbillb");
        SqlWhere where2 = dsB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo);
        where2.build();
        dsB.open();
        // 修改
        while (dataSet.fetch()) {
            if (!dsB.locate("SrcNo_", dataSet.getString("TBNo_")))
                continue;
            dsB.edit();
            // A matched line is renumbered to its position in the loaded lines.
            int recNo = dsB.recNo();
            dsB.setValue("CorpNo_", handle.getCorpNo());
            dsB.setValue("TBNo_", tbNo);
            dsB.setValue("It_", recNo);
            dsB.setValue("SrcTB_", dataSet.getString("SrcTB_"));
            dsB.setValue("SrcNo_", dataSet.getString("SrcNo_"));
            dsB.copyRecord(dataSet.current(), "Subject_", "BankAccount_", "BankNo_", "BankName_", "Remark_", "ObjCode_");
            dsB.setValue("AddAmount_", dataSet.getDouble("AddAmount_"));
            dsB.setValue("ReduceAmount_", dataSet.getDouble("ReduceAmount_"));
            dsB.setValue("Amount_", dataSet.getDouble("Amount_"));
            dsB.setValue("NotAmount_", dataSet.getDouble("Amount_") - dataSet.getDouble("TaxAmount_"));
            dsB.setValue("BillAmount_", dataSet.getDouble("BillAmount_"));
            dsB.setValue("TaxAmount_", dataSet.getDouble("TaxAmount_"));
            if (dataSet.getDouble("Amount_") == dataSet.getDouble("BillAmount_") && TBType.AR.name().equals(dataSet.getString("TB_"))) {
                // 应收
                dsB.setValue("ARStatus_", CRBillBEntity.ARStatusEnum.自动冲账);
            }
            dsB.setValue("Final_", true);
            dsB.post();
        }
        // Header totals are recomputed from all lines, including those that were not matched.
        double amount = dsB.records().stream().mapToDouble(row -> row.getDouble("Amount_")).sum();
        double billAmount = dsB.records().stream().mapToDouble(row -> row.getDouble("BillAmount_")).sum();
        double notAmount = dsB.records().stream().mapToDouble(row -> row.getDouble("NotAmount_")).sum();

        dsH.edit();
        dsH.setValue("Amount_", amount);
        dsH.setValue("BillAmount_", billAmount);
        dsH.setValue("NotAmount_", notAmount);
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
    }

    @Override
    public void callback(IHandle handle) throws Exception {
        // One entry per collected row, so a receipt number repeats once for each of its detail
        // rows.
        List<String> tcNos = newArb.records().stream().map(item -> item.getString("TBNo_")).collect(Collectors.toList());
        if (!Utils.isEmpty(tcNos)) {
            // Plugins are notified only when rows were collected and business-center mode is on.
            if (EnableBusiCenterMode.isOn(handle)) {
                for (Plugin_SvrArrangeCarModifyChild_Center plugins : PluginFactory.getPlugins(handle, Plugin_SvrArrangeCarModifyChild_Center.class)) {
                    plugins.updateArrangeCar(handle, tcNos);
                }
            }
        }
    }

    /**
     * 回写应收对账单收款金额
     *
     * @param handle
     * @param tbNo
     * @param it
     * @param billAmount
     * @throws DataException
     */
    private void rewriteBillAmount(IHandle handle, String tbNo, int it, TBStatusEnum status, String arNo, String srcNo, double billAmount, Datetime tbDate) throws DataException {
        // Loads every line of statement tbNo; an empty result throws WorkingException.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "crbillb");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        ds.open();

        // Stays empty when line it is not found, which also skips the advance rollback at the end.
        String srcTb = "";
        if (ds.eof()) {
            throw new WorkingException(String.format(Lang.as("应收对账单 %s 不存在"), tbNo));
        }
        if (ds.locate("It_", it)) {
            srcTb = ds.getString("SrcTB_");
            ds.edit();
            // An effective status sets the amount to collect to the line amount. Otherwise, an AR
            // source recomputes it as receipt RemainAmount_ minus Amount_ rounded to four places,
            // and any other source clears it to 0.
            if (status == TBStatusEnum.已生效) {
                ds.setValue("BillAmount_", ds.getDouble("Amount_"));
            } else {
                if (TBType.AR.name().equals(srcTb)) {
                    MysqlQuery dsAR = new MysqlQuery(handle);
                    dsAR.add("select RemainAmount_,Amount_ from %s", "ARCashH");
                    dsAR.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), srcNo);
                    dsAR.open();
                    ds.setValue("BillAmount_", Utils.roundTo(dsAR.getDouble("RemainAmount_") - dsAR.getDouble("Amount_"), -4));
                } else {
                    ds.setValue("BillAmount_", 0);
                }
            }
            // The receipt number is stored on the line so it can be traced to the receipt that
            // settled it.
            ds.setValue("ARStatus_", status);
            ds.setValue("ARNo_", arNo);
            ds.post();
        }
        // The total covers every loaded line, not only the edited one, and becomes the header's
        // BillAmount_.
        double totalBillAmount = ds.records().stream().mapToDouble(item -> item.getDouble("BillAmount_")).sum();

        // The same query object is reused to load the statement header.
        ds.clear();
        ds.add("select * from %s", "crbillh");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        ds.open();
        if (ds.eof()) {
            throw new WorkingException(String.format(Lang.as("应收对账单 %s 不存在"), tbNo));
        }
        ds.edit();
        ds.setValue("BillAmount_", totalBillAmount);
        ds.post();

        // Only lines sourced from TC documents call advanceRollback; when the status is effective,
        // the receipt number and date are passed too, and a failed call throws.
        if (srcTb.equals(TBType.TC.name())) {
            DataRow headIn = DataRow.of("CRNo_", tbNo, "CRIt_", it, "status", status, "SrcNo_", srcNo);
            if (status == TBStatusEnum.已生效) {
                headIn.setValue("ARNo_", arNo);
                headIn.setValue("ARDate_", tbDate);
            }
            FplServices.SvrTranAdvance.advanceRollback.callLocal(handle, headIn).isOkElseThrow();
        }
    }

    @Override
    public QFConversionDetailEntity.ExecuteType getType() {
        // Identifies this executor as the receipt type in the conversion detail.
        return QFConversionDetailEntity.ExecuteType.收款单;
    }

    /**
     * 全单源单据号归一判断
     *
     * @param handle 上下文
     * @param tbNo   单据号
     * @param entity 对象
     * @return 是否源单据号归一
     */
    @Override
    public boolean changeAll(IHandle handle, String tbNo, QueueChangeCRCusData entity) {
        // Distinct queued numbers; allMatch is true when every ARCashB row of tbNo has its SrcNo_
        // among them, and also true when the receipt has no detail rows.
        List<String> list = entity.getTcNos().stream().map(QueueChangeCRCusData.TcNoEntity::getTcNo).distinct().toList();
        return EntityQuery.findMany(handle, Arcashb.class, tbNo).stream().allMatch(t -> list.contains(t.getSrcNo_()));
    }
}
