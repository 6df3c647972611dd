/*
 * Handles receipt vouchers for customers, stored as one ARCashH head row plus ARCashB detail rows
 * per voucher number within the session's corp. save rewrites a voucher from dataIn. update_status
 * sends the request to UpdateStatus0 (revoke), UpdateStatus1 (make effective) or UpdateStatus3
 * (void); the revoke and effective paths post bank, receivable, stored-value, category and
 * credit-line book changes through an UpdateManager, and use updateCR to move linked statement
 * lines between pending and offset. The remaining methods are searches, print and report feeds,
 * and the offset workflow (selectCR, importCR, offSetImportCR, offSetDelete, workFinish), which
 * return their own DataSet. Almost every path first calls OpenTranDetail, which loads both queries
 * by corp and number and can create a placeholder detail row.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataCell;
import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.accounting.entity.ARCashApplyBEntity;
import com.sytenix.accounting.entity.CashFlowEntity;
import com.sytenix.accounting.utils.ArTools;
import com.sytenix.ap.queue.QueueARCashApply;
import com.sytenix.ar.entity.PaidProjectEntity;
import com.sytenix.ar.plugins.Plugin_SvrTranARAPFP_CusinfoWallet;
import com.sytenix.ar.queue.QueueARWriteCusWallet;
import com.sytenix.ar.queue.data.ARWriteCusWalletData;
import com.sytenix.cash.entity.Arcashh;
import com.sytenix.charge.services.TAppTranFY;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.accounting.entity.AccountingItemEntity;
import site.diteng.common.accounting.entity.AccountingObjEntity;
import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.ObjTypeAmountBook;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.accounting.services.book.data.ObjTypeAmountData;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.queue.data.QueueOperateEnum;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.ARDetailSummary;
import site.diteng.common.admin.services.options.corp.BMDefaultDeptCode;
import site.diteng.common.admin.services.options.corp.CusCreditLiit;
import site.diteng.common.admin.services.options.corp.EnableBusiCenterMode;
import site.diteng.common.admin.services.options.corp.EnableSyncERP;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.admin.services.options.user.DisableRegNotTodayAPAR;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.api.u8.Plugin_SearchU8;
import site.diteng.common.ar.entity.CRBillBEntity;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.queue.QueueCancelCR;
import site.diteng.common.ar.queue.QueueCancelHistoryCR;
import site.diteng.common.ar.queue.QueueCreateCR;
import site.diteng.common.ar.services.ArCreateCRBill;
import site.diteng.common.ar.services.book.ARAmountBook;
import site.diteng.common.ar.services.book.ASAmountBook;
import site.diteng.common.ar.services.book.CreditLineBook;
import site.diteng.common.ar.services.book.data.ARAmountData;
import site.diteng.common.ar.services.book.data.CreditLineData;
import site.diteng.common.ar.services.book.data.VipAmountData;
import site.diteng.common.ar.utils.ArBook;
import site.diteng.common.cargo.services.Plugin_SvrArrangeCarModifyChild_Center;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.cash.services.book.BankBook;
import site.diteng.common.cash.services.book.data.BankData;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.my.queue.data.MessageQueue;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.retail.services.book.VipAmountBook;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.FplServices;
import site.diteng.common.stock.bo.SyncERP;

/**
 * Prototype scope gives each bean lookup its own instance, so the dataIn and dataOut inherited
 * from CustomService are not shared between callers. Private helpers read flags from
 * dataIn().head() such as isAsync and SyncERPToVine, so the caller's head input changes how
 * revoke, effective and void behave.
 */
@Component
@Scope("prototype")
@LastModified(main = "陈一凡", name = "陈一凡", date = "2024-04-29")
public class TAppTranAR extends CustomService {

    /**
     * Turns user codes such as AppUser_, UpdateUser_ and SalesCode_ into display names in
     * download, Search, the print feed and the export.
     */
    @Autowired
    private UserList userList;
    /**
     * Used only when the FrmCurrencyRate menu is ordered: it rounds the summed detail total in the
     * voucher currency and in the corp default currency, in save and updateAmount.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Strict overload with AllowEof false: a missing head throws, and a head with no detail rows
     * gets a first detail line written from the head unless the FrmCheckOrderBill menu is ordered.
     */
    public void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) throws DataValidateException {
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo, false);
    }

    /*
     * 保存收款单
     * 1.按单号(TBNo_)读出单据全部内容，单号为空时新建
     * 2.更新单头、并及单身的值
     * 3.单身数量若超过上限，则抛出异常，提示应拆单进行保存
     * 4.返回单头及单身数据
     */

    public boolean save() throws TBNoNotFindException, DataValidateException, WorkingException {

        // The whole save shares one transaction, and the commit at the end is the only commit in
        // it, so a stopRun or exception partway through leaves the head and detail changes
        // uncommitted.
        try (Transaction tx = new Transaction(this)) {
            // Corps that act as a service center may not edit receipts; this is checked before
            // anything is read.
            DataValidateException.stopRun(Lang.as("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！"),
                    DitengCommon.isServiceCenter(this));

            DataRow headIn = this.dataIn().head();
            // Only a head that is both Final_ and OffsetStatus_ is refused here; a head carrying
            // just one of the two flags passes this check.
            DataValidateException.stopRun(
                    Lang.as("调用错误，不能保存已生效的数据！"),
                    headIn.getBoolean("Final_") && headIn.getBoolean("OffsetStatus_"));

            // 单号
            String tbNo = headIn.getString("TBNo_");
            // An empty number means a new voucher. A fresh AR number is allocated first, so
            // OpenTranDetail below finds no head and the append branch runs.
            if ("".equals(tbNo)) {
                // 新建单据
                tbNo = BuildTBNo.CreateOfTB(this, TBType.AR);
            }

            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // AllowEof true keeps a missing voucher from throwing and stops a placeholder detail
            // row from being created, which matters because every stored detail row is deleted and
            // rebuilt from dataIn below.
            OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);

            // Read once and used both for the customer-change guard and for the member-card check.
            String objCode = headIn.getString("ObjCode_");
            if (cdsTranH.eof()) {
                // These fields are set only on creation (AppUser_, AppDate_, draft status, Final_
                // false, optional Source_). On later saves they keep their stored values.
                cdsTranH.append();
                // 新建时，保存单据对应人员
                if (headIn.hasValue("AppUser_")) {
                    cdsTranH.setValue("AppUser_", headIn.getString("AppUser_"));
                } else
                    cdsTranH.setValue("AppUser_", this.getUserCode());

                if (headIn.hasValue("AppDate_")) {
                    cdsTranH.setValue("AppDate_", headIn.getDatetime("AppDate_"));
                } else
                    cdsTranH.setValue("AppDate_", new Datetime());

                cdsTranH.setValue("Status_", TBStatusEnum.未生效);
                cdsTranH.setValue("Final_", false);
                if (headIn.hasValue("Source_")) {
                    cdsTranH.setValue("Source_", headIn.getString("Source_"));
                }

            } else {
                // Editing an existing head. Status_, Final_, AppUser_ and AppDate_ are left as
                // stored.
                cdsTranH.edit();
                // 修改时，判断该明细是否已生成冲账，如果有，则不允许修改客户
                if (!objCode.equals(cdsTranH.getString("ObjCode_"))) {
                    // Reached only when the incoming ObjCode_ differs from the stored one. Any
                    // stored detail row with a SrcNo_ blocks the change; for example, stored
                    // customer C1, incoming C2 and one linked row means the save throws.
                    while (cdsTranB.fetch()) {
                        if (!Utils.isEmpty(cdsTranB.getString("SrcNo_"))) {
                            throw new DataValidateException(
                                    Lang.as("已存在冲账明细，不允许变更收款客户，请先删除冲账明细后再修改收款客户"));
                        }
                    }
                }
            }

            cdsTranH.setValue("AccCode_", headIn.getString("AccCode_"));

            // Offset_ defaults to false when the caller leaves it out; the subject lookup below
            // may still replace it.
            if (headIn.hasValue("Offset_")) {
                cdsTranH.setValue("Offset_", headIn.getBoolean("Offset_"));
            } else
                cdsTranH.setValue("Offset_", false); // 设置 Offset_ 的默认值

            // 摘要
            if (headIn.hasValue("Subject_")) {
                String subject = headIn.getString("Subject_");

                // Finds receipt subjects (PaidProjectEntity) whose Name_ equals the incoming
                // subject text.
                EntityMany<PaidProjectEntity> subjectEntity = EntityMany.open(this, PaidProjectEntity.class,
                        (Consumer<SqlWhere>) where -> {
                            where.eq("Name_", subject);
                        });
                // Only when the caller sends isAppend and at least one subject matches does the
                // first match's Offset_ replace the value set just above.
                if (headIn.hasValue("isAppend") && subjectEntity.isPresent()) {
                    cdsTranH.setValue("Offset_", subjectEntity.get(0).getOffset_());
                }

                cdsTranH.setValue("Subject_", subject);
            }
            // 冲账状态，仅在需冲账时保留传入值
            if (cdsTranH.getBoolean("Offset_") && headIn.hasValue("OffsetStatus_")) {
                // OffsetStatus_ keeps the caller's value only when Offset_, as decided after the
                // subject override, is true; otherwise it is forced to false. For example, Offset_
                // false with OffsetStatus_ true in gives a stored false.
                cdsTranH.setValue("OffsetStatus_", headIn.getBoolean("OffsetStatus_"));
            } else
                cdsTranH.setValue("OffsetStatus_", false);

            // LockOffset_ and IsBE_ are copied on every save, unlike ManageNo_, BCNo_, ODNo_ and
            // BillNumber_, which are written only when present in the input.
            cdsTranH.setValue("LockOffset_", headIn.getBoolean("LockOffset_"));

            // 是否为储值卡收款
            cdsTranH.setValue("IsBE_", headIn.getBoolean("IsBE_"));
            // 管理号
            if (headIn.hasValue("ManageNo_")) {
                cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_"));
            }
            // 业务编号
            if (headIn.hasValue("BCNo_")) {
                cdsTranH.setValue("BCNo_", headIn.getString("BCNo_"));
            }
            // 会员卡号
            String cardNo = headIn.getString("CardNo_");
            // An empty card number skips validation and leaves the stored CardNo_ untouched. A
            // non-empty one must belong to the customer, or validateCusVip throws.
            if (!"".equals(cardNo)) {
                validateCusVip(objCode, cardNo);
                cdsTranH.setValue("CardNo_", cardNo);
            }
            // 订单号
            if (headIn.hasValue("ODNo_")) {
                cdsTranH.setValue("ODNo_", headIn.getString("ODNo_"));
            }
            // 票号
            if (headIn.hasValue("BillNumber_")) {
                cdsTranH.setValue("BillNumber_", headIn.getString("BillNumber_"));
            }
            cdsTranH.setValue("ObjCode_", objCode);// 客户
            cdsTranH.setValue("ObjName_", headIn.getString("ObjName_"));// 客户
            cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));// 单据日期
            cdsTranH.setValue("DueDate_", headIn.getFastDate("DueDate_"));// 到期日期
            cdsTranH.setValue("BankName_", headIn.getString("BankName_"));// 收款银行名称

            String remark = headIn.getString("Remark_");
            // 备注最多保留100个字符
            cdsTranH.setValue("Remark_", remark.length() > 100 ? remark.substring(0, 100) : remark);
            // The voucher salesperson defaults to the current user when none is given.
            cdsTranH.setValue("SalesCode_", headIn.hasValue("SalesCode_") ? headIn.getString("SalesCode_") : this.getUserCode());
            // These two head amounts are provisional: both are replaced after the detail loop by
            // the detail total.
            cdsTranH.setValue("OriAmount_", headIn.getDouble("OriAmount_"));
            cdsTranH.setValue("Amount_", headIn.getDouble("Amount_"));
            // ObjType_ 0 marks the counterparty as a customer on every save.
            cdsTranH.setValue("ObjType_", 0);// 客户
            cdsTranH.setValue("Currency_", headIn.getString("Currency_"));
            cdsTranH.setValue("ExRate_", headIn.getDouble("ExRate_"));// 汇率

            // Keys and audit fields are rewritten on each save; UpdateKey_ gets a new GUID each
            // time.
            cdsTranH.setValue("CorpNo_", this.getCorpNo());// 当前账套
            cdsTranH.setValue("TB_", TBType.AR.name()); // 单别
            cdsTranH.setValue("TBNo_", tbNo); // 单号
            cdsTranH.setValue("UpdateUser_", this.getUserCode());// 最后更新人
            cdsTranH.setValue("UpdateDate_", new Datetime());// 最后更新时间
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());// 更新标识

            cdsTranH.setValue("CashCode_", headIn.getString("CashCode_"));

            // The head is posted now so its key fields exist, then edited again once the detail
            // total is known.
            cdsTranH.post();

            // Replace-all strategy: every stored detail row is removed. The loop has no next() and
            // relies on delete moving the cursor until eof.
            cdsTranB.first();
            while (!cdsTranB.eof()) {
                cdsTranB.delete();
            }

            // The 500-row limit is counted on dataIn rows and checked after the deletes but before
            // commit, so a refused save (for example 501 rows) commits nothing.
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"),
                    dataIn().size() > 500);

            // oriAmount sums the detail Amount_ values and becomes the head total after the loop.
            double oriAmount = 0;
            this.dataIn().first();
            while (!this.dataIn().eof()) {
                DataRow dataRow = this.dataIn().current();
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", this.getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                // Line number It_ and the listed reference fields come straight from the caller;
                // the service does not renumber lines here.
                cdsTranB.copyRecord(dataRow,
                        new String[]{"It_", "Subject_", "SrcNo_", "ODNo_", "CRNo_", "BankAccount_", "BankNo_",
                                "BankName_", "ManageNo_"});

                // Detail subjects are cut to their first 240 characters.
                if (cdsTranB.getString("Subject_").length() > 240) {// 240
                    cdsTranB.setValue("Subject_", cdsTranB.getString("Subject_").substring(0, 240));
                }

                // A value must be empty or numeric. An empty string passes the check; text such as
                // "abc" stops the save with the amount message.
                DataValidateException.stopRun(
                        Lang.as("【金额】只能是数值类型"),
                        !Utils.isEmpty(dataRow.getString("Amount_")) && Utils.isNotNumeric(dataRow.getString("Amount_")));
                cdsTranB.setValue("Amount_", dataRow.getDouble("Amount_"));
                DataValidateException.stopRun(
                        Lang.as("【手续费】只能是数值类型"),
                        !Utils.isEmpty(dataRow.getString("HandlingFee_")) && Utils.isNotNumeric(dataRow.getString("HandlingFee_")));
                cdsTranB.setValue("HandlingFee_", dataRow.getDouble("HandlingFee_"));
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                cdsTranB.setValue("AccCode_", dataRow.getString("AccCode_"));
                cdsTranB.setValue("ObjCode_", dataRow.getString("ObjCode_"));
                // DrCr_ is stored as a boolean: the debit label 借 gives false and any other text
                // gives true. download turns it back into 借/贷 text.
                if (dataRow.hasValue("DrCr_")) {
                    if (Lang.as("借").equals(dataRow.getString("DrCr_"))) {
                        cdsTranB.setValue("DrCr_", false);
                    } else
                        cdsTranB.setValue("DrCr_", true);
                }
                // 对账单来源单别
                if (dataRow.hasValue("SrcTB_")) {
                    cdsTranB.setValue("SrcTB_", dataRow.getString("SrcTB_"));
                }
                // 记录冲账账单金额
                cdsTranB.setValue("BillAmount_", dataRow.getDouble("BillAmount_"));
                // 记录冲账对账单序号
                cdsTranB.setValue("CRIt_", dataRow.getInt("CRIt_"));
                // BillAmount_ set above is the part of a statement line this row offsets, and
                // CRIt_ is that line's number. UpdateStatus1 sums BillAmount_ over all rows to
                // test against the received amount.
                cdsTranB.setValue("ManageNo_", dataRow.getString("ManageNo_"));
                // 代收货款
                if (dataRow.hasValue("RFNo_")) {
                    // Payment-request links are copied only when RFNo_ is present, with RFIt_ as
                    // the request line.
                    cdsTranB.setValue("RFNo_", dataRow.getString("RFNo_"));
                    cdsTranB.setValue("RFIt_", dataRow.getString("RFIt_"));
                }
                cdsTranB.post();
                // The total is taken from the posted row, so it adds the parsed double, not the
                // raw input text.
                oriAmount += cdsTranB.getDouble("Amount_");
                this.dataIn().next();
            }

            // Head reopened to replace the provisional amounts with the detail total.
            cdsTranH.edit();

            /*
             * 单身输入的金额、为”原币金额“
             * 当前币别应收“原币金额”乘以“汇率”等于汇总（Amount）
             */
            // 未启用汇率菜单时，原币金额与本币金额相同
            if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                // Without the FrmCurrencyRate menu both head amounts equal the detail sum. With
                // it, Amount_ is the sum rounded in the voucher currency and OriAmount_ is sum
                // times ExRate_ rounded in the default currency; for example, details 100 and 50
                // with ExRate_ 7 give Amount_ 150 and OriAmount_ 1050.
                cdsTranH.setValue("Amount_", oriAmount);
                cdsTranH.setValue("OriAmount_", oriAmount);
            } else {
                cdsTranH.setValue("Amount_",
                        currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), oriAmount));
                cdsTranH.setValue("OriAmount_", currencyRate.formatAmount(this,
                        currencyRate.getDefaultCurrency(this), oriAmount * cdsTranH.getDouble("ExRate_")));
            }
            cdsTranH.post();

            // The output head gets the saved head and the output rows get the rebuilt details, so
            // the caller sees the stored values and the allocated number.
            this.dataOut().head().copyValues(cdsTranH.current());
            this.dataOut().appendDataSet(cdsTranB);

            tx.commit();

            return true;
        }
    }

    // 变更收款单状态：撤销、生效、作废
    public boolean update_status() throws DataException {

        // No transaction is opened here; each UpdateStatus method opens its own, and the queue and
        // plugin steps below run after it has ended.
        DataValidateException.stopRun(
                Lang.as("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！"),
                DitengCommon.isServiceCenter(this));
        DataRow headIn = this.dataIn().head();

        // Status_ in the input is the requested target status, not the voucher's current one.
        TBStatusEnum status = headIn.getEnum("Status_", TBStatusEnum.class);
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        String tbNo = headIn.getString("TBNo_");

        // The wallet queue is optional; when no such bean is registered the wallet messages are
        // skipped.
        QueueARWriteCusWallet queue = null;
        if (Application.containsBean(QueueARWriteCusWallet.class)) {
            queue = Application.getBean(QueueARWriteCusWallet.class);
        }
        // 更新单据状态
        switch (status) {
            // Revoke request: after UpdateStatus0 a wallet message with false is queued for the
            // voucher.
            case 未生效:
                UpdateStatus0(cdsTranH, cdsTranB, tbNo);
                if (queue != null) {
                    queue.appendMsg(this, new ARWriteCusWalletData(tbNo, false));
                }
                break;
            case 已生效:
                UpdateStatus1(cdsTranH, cdsTranB, tbNo);
                // Status is re-read from the head because a workflow check in UpdateStatus1 can
                // leave the voucher sent for approval (已送签) instead of effective. The wallet
                // message is queued only when it really became effective.
                status = cdsTranH.getEnum("Status_", TBStatusEnum.class);
                if (queue != null && status == TBStatusEnum.已生效) {
                    queue.appendMsg(this, new ARWriteCusWalletData(tbNo, true));
                }
                break;
            case 已作废:
                UpdateStatus3(cdsTranH, cdsTranB, tbNo);
                break;
            // Any other target, including 已送签, is refused.
            default:
                throw new WorkingException(
                        Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(headIn.getInt("Status_")));
        }

        // 同步 Accounting 账套
        cdsTranB.first();
        // Accounting transfer runs only for vouchers with Offset_ false that have at least one
        // detail row. first() rewinds the detail query that the status method left positioned
        // elsewhere.
        if (!cdsTranH.getBoolean("Offset_") && !cdsTranB.eof()) {
            // Maps the resulting voucher status to the accounting state: not effective and
            // sent-for-approval both count as draft.
            AcSourceDataEntity.TbStateEnum tse = switch (status) {
                case 未生效, 已送签 -> AcSourceDataEntity.TbStateEnum.草稿;
                case 已生效 -> AcSourceDataEntity.TbStateEnum.生效;
                case 已作废 -> AcSourceDataEntity.TbStateEnum.作废;
            };
            // When no transfer bean is registered for AR, accounting sync is skipped.
            ITransferAcc bean = ITransferAcc.getBean(TBType.AR);
            if (bean != null) {
                bean.sendToAccQueue(this, tbNo, cdsTranH.getFastDate("TBDate_"), TBType.AR, tse);
            }
        }

        // 包车订单收款，则更新安排车辆费用状态
        List<String> srcNos = new ArrayList<>();
        // Collects the SrcNo_ of each detail row whose linked statement line (CRNo_, CRIt_) exists
        // with source type TC.
        while (cdsTranB.fetch()) {
            EntityOne<CRBillBEntity> entity = EntityOne.open(this, CRBillBEntity.class,
                    cdsTranB.getString("CRNo_"), cdsTranB.getString("CRIt_"));
            if (entity.isPresent() && !Utils.isEmpty(cdsTranB.getString("SrcNo_")) && "TC".equals(entity.get().getSrcTB_())) {
                srcNos.add(cdsTranB.getString("SrcNo_"));
            }
        }
        // Those plugins are called only when at least one such row was found and business-center
        // mode is on.
        if (!Utils.isEmpty(srcNos) && EnableBusiCenterMode.isOn(this)) {
            for (var plugins : PluginFactory.getPlugins(this, Plugin_SvrArrangeCarModifyChild_Center.class)) {
                plugins.updateArrangeCar(this, srcNos);
            }
        }
        // 更新请款申请单
        var sveque = SpringBean.get(QueueARCashApply.class);
        // The payment-request queue gets the voucher number and the resulting status for every
        // path through the switch, including void.
        sveque.append(this, DataRow.of("ARNo_", tbNo, "Status_", status));
        return true;
    }

    /**
     * Loads one voucher for display. Because this uses the strict OpenTranDetail, a voucher with
     * no detail rows (and without the FrmCheckOrderBill menu) gets a first detail row written from
     * its head before being returned.
     */
    public boolean download() throws DataValidateException, DataQueryException {
        // 声明内部要使用的服务
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);

        DataSet dataOut = this.dataOut();
        DataRow headOut = dataOut.head();
        DataRow headIn = this.dataIn().head();
        // 单号
        String tbNo = headIn.getString("TBNo_");
        // An empty number is refused before any query runs.
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("单号为空，请重新进入单据！"));
        }
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        // The cash-flow item name is looked up only when CashCode_ is set and the code exists.
        if (!"".equals(cdsTranH.getString("CashCode_"))) {
            Optional<CashFlowEntity> optional = EntityQuery.findOne(this, CashFlowEntity.class,
                    cdsTranH.getString("CashCode_"));
            if (!optional.isEmpty()) {
                headOut.setValue("CashName_", optional.get().getName_());
            }
        }

        headOut.copyValues(cdsTranH.current());
        // An empty account code gives an empty AccName_ so the output always carries that field.
        if (!"".equals(cdsTranH.getString("AccCode_"))) {
            headOut.setValue("AccName_", FinanceTools.GetAccName(this, cdsTranH.getString("AccCode_")));
        } else
            headOut.setValue("AccName_", "");
        // 该单据对应的业务员名称
        String salesCode = cdsTranH.getString("SalesCode_");
        // SellsName_ is the voucher's own salesperson; SalesName_ below is the salesperson on the
        // customer master.
        headOut.setValue("SellsName_", userList.getName(salesCode));

        // 该单据对应的制单人名称
        String appUser = headOut.getString("AppUser_");
        headOut.setValue("AppName", userList.getName(appUser));
        // 该单据对应的修改人名称
        String updateUser = headOut.getString("UpdateUser_");
        headOut.setValue("UpdateName", userList.getName(updateUser));

        // For three specific corp numbers ObjName_ is replaced by the current name in the customer
        // master instead of the name stored on the voucher.
        boolean isCustom = "164003".equals(getCorpNo()) || "214009".equals(getCorpNo()) || "214015".equals(getCorpNo());
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);

        String cusCode = headOut.getString("ObjCode_");
        // A code missing from the cache falls back to getOrDefault's default rather than throwing.
        if (isCustom) {
            headOut.setValue("ObjName_", cusList.getOrDefault(CusInfoEntity::getName_, cusCode));
        }

        // 收款客户对应的业务员
        cusList.get(cusCode).ifPresent(item -> headOut.setValue("SalesName_", userList.getName(item.getSalesCode_())));

        // 客户会员卡
        String cardNo = headOut.getString("CardNo_");
        // The member card name is filled only when CardNo_ is set and the card exists in vipcard.
        if (!"".equals(cardNo)) {
            var ds = new MysqlQuery(this);
            ds.add("select * from %s where CorpNo_='%s' and Code_='%s'", "vipcard", getCorpNo(), cardNo);
            ds.open();
            if (!ds.eof()) {
                headOut.setValue("CardName_", ds.getString("Name_"));
            }
        }

        // Per detail row the account name is resolved, and ObjCode_ is resolved by prefix: P to an
        // accounting item, O to an accounting object; other prefixes keep the stored name.
        while (cdsTranB.fetch()) {
            String code = cdsTranB.getString("AccCode_");
            String objCode = cdsTranB.getString("ObjCode_");

            BatchCache<AccountingObjEntity> objBatch = EntityQuery.findBatch(this, AccountingObjEntity.class);
            BatchCache<AccountingItemEntity> itemBatch = EntityQuery.findBatch(this, AccountingItemEntity.class);

            if (!Utils.isEmpty(code)) {
                cdsTranB.setValue("AccName_", FinanceTools.GetAccName(this, code));
            }

            // 对方账号
            if (!Utils.isEmpty(objCode)) {
                if (objCode.startsWith("P")) { // 项目
                    cdsTranB.setValue("ObjName_", itemBatch.getOrDefault(AccountingItemEntity::getName_, objCode));
                } else if (objCode.startsWith("O")) { // 核算对象
                    cdsTranB.setValue("ObjName_", objBatch.getOrDefault(AccountingObjEntity::getName_, objCode));
                }
            }
            // Turns the boolean DrCr_ back into text (true becomes 贷, false 借), the reverse of
            // save, so a row from here can be sent back through save.
            cdsTranB.setValue("DrCr_", cdsTranB.getBoolean("DrCr_") ? Lang.as("贷") : Lang.as("借"));
        }
        cdsTranB.first();
        // The whole detail set is appended after rewinding it to the first row.
        dataOut.appendDataSet(cdsTranB);

        // Each output detail row gets OriAmount_ equal to its Amount_; for example, a row with
        // Amount_ 80 gets OriAmount_ 80.
        while (dataOut.fetch()) {
            dataOut.setValue("OriAmount_", dataOut.getDouble("Amount_"));
        }

        return true;
    }

    /**
     * Builds a filtered voucher list. The inner join to cusinfo drops vouchers whose customer code
     * is absent from the customer table, while the vipcard join is a left join that only adds the
     * card name.
     */
    public boolean Search() {
        DataRow headIn = this.dataIn().head();
        // 生成查询语句
        BuildQuery f = new BuildQuery(this);
        f.byField("ar.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBNo_")) {
            f.byField("ar.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("ObjCode_")) {
            f.byField("ar.ObjCode_", headIn.getString("ObjCode_"));
        }
        if (headIn.hasValue("BankName_")) {
            // Bank name is an exact match, with the value escaped by Utils.safeString before
            // formatting.
            f.byParam(String.format("ar.BankName_=N'%s' ", Utils.safeString(headIn.getString("BankName_"))));
        }

        // Without ShowAllCus a user sees only vouchers they created; with it the AppUser_ filter
        // is applied only when supplied.
        if (ShowAllCus.isOn(this)) {
            if (headIn.hasValue("AppUser_")) {
                f.byField("ar.AppUser_", headIn.getString("AppUser_"));
            }
        } else
            f.byField("ar.AppUser_", this.getUserCode());

        // 备注
        if (headIn.hasValue("Remark_")) {
            // The Remark_ input is matched against both Remark_ and ManageNo_.
            f.byLink(new String[]{"ar.Remark_", "ar.ManageNo_"}, headIn.getString("Remark_"));
        }

        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"ar.TBNo_", "ar.BankName_", "ar.ObjName_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("ar.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        // 单据状态
        if (headIn.hasValue("Status_")) {
            // Values above -2 filter on that exact status ordinal; -2 means any status except
            // void; values below -2 add no status filter.
            int status = headIn.getInt("Status_");
            if (status > -2) {
                f.byField("ar.Status_", status);
            } else if (status == -2) {
                // 非已作废
                f.byParam(String.format("ar.Status_<>%d", TBStatusEnum.已作废.ordinal()));
            }
        }
        // 是否冲账
        if (headIn.hasValue("OffsetStatus_")) {
            // Filtering on OffsetStatus_ also limits rows to vouchers whose BillNo_ is empty or
            // null.
            f.byField("ar.OffsetStatus_", headIn.getBoolean("OffsetStatus_"));
            // 当预收款生成账单时,按冲账查询则不显示该预收款
            f.byParam("ar.BillNo_='' or ar.BillNo_ is null");
        }
        //是否为冲账作业排队提交
        DataCell isOffsetWork=headIn.bind("isOffsetWork");
        // isOffsetWork only ever adds Offset_ = true; a false value adds no filter.
        if (isOffsetWork.hasValue()&&isOffsetWork.getBoolean())
        {
            f.byField("ar.Offset_", isOffsetWork.getBoolean());
        }
        // 金额
        if (headIn.hasValue("OriAmount_From") && headIn.hasValue("OriAmount_To")) {
            // The amount range applies only when both bounds are present.
            f.byBetween("ar.OriAmount_", headIn.getDouble("OriAmount_From"),
                    headIn.getDouble("OriAmount_To"));
        }
        if (headIn.hasValue("IsBE_")) {
            f.byField("ar.IsBE_", headIn.getBoolean("IsBE_"));
        }
        // 客户业务员工号
        if (headIn.hasValue("SalesCode_")) {
            // Keeps vouchers whose customer has the given salesperson at Level_ 1 in CusSales.
            f.byParam(String.format(
                    "exists(select CusCode_ from %s where CorpNo_='%s' and CusCode_=ar.ObjCode_ and SalesCode_='%s' and Level_=1)",
                    "CusSales", this.getCorpNo(), Utils.safeString(headIn.getString("SalesCode_"))));
        }

        // Keeps vouchers with at least one detail row whose ManageNo_ contains the given text.
        if (headIn.hasValue("manage_no_")) {
            f.byParam(String.format(
                    "exists(select UID_ from %s b where b.CorpNo_='%s' and b.TBNo_=ar.TBNo_ and b.ManageNo_ like '%%%s%%')",
                    "ARCashB", getCorpNo(), Utils.safeString(headIn.getString("manage_no_"))));
        }

        // 隐藏历史数据
        Variant ADay = new Variant();
        // When history hiding is on, ADay receives the day count and only vouchers dated within
        // that many days of today remain; for example, 90 keeps dates from 90 days ago onward.
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }

        f.add("select ar.*,ci.SalesCode_ as CusSalesCode,ci.SalesArea_,vc.Name_ as CardName_");
        f.add("from %s ar", "ARCashH");
        f.add("inner join %s ci on ci.CorpNo_=ar.CorpNo_ and ci.Code_=ar.ObjCode_", "cusinfo");
        f.add("left join %s vc on vc.CorpNo_='%s' and ar.CorpNo_=vc.CorpNo_ and ar.CardNo_=vc.Code_", "vipcard",
                this.getCorpNo());
        f.setOrderText("order by ar.TBNo_,ar.TBDate_");

        // Ordered by number then date; the row limit comes from MaxRecord_ when set.
        MysqlQuery cdsTmp = f.open();

        // Same three corps as in download get the current customer name.
        boolean isCustom = "164003".equals(getCorpNo()) || "214009".equals(getCorpNo())
                || "214015".equals(getCorpNo());
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);

        DataSet dataOut = this.dataOut();
        // Each row copies the query row and then adds four display names for the customer
        // salesperson, voucher salesperson, creator and last editor.
        while (cdsTmp.fetch()) {
            dataOut.append();
            dataOut.copyRecord(cdsTmp.current());
            if (isCustom) {
                String cusCode = dataOut.getString("ObjCode_");
                dataOut.setValue("ObjName_", cusList.getOrDefault(CusInfoEntity::getName_, cusCode));
            }
            // 客户所属业务员
            String cusSalesCode = cdsTmp.getString("CusSalesCode");
            dataOut.setValue("CusSalesName", userList.getName(cusSalesCode));
            // 该单据对应的业务员名称
            String salesCode = cdsTmp.getString("SalesCode_");
            dataOut.setValue("SalesName", userList.getName(salesCode));
            // 该单据对应的制单人名称
            String appUser = cdsTmp.getString("AppUser_");
            dataOut.setValue("AppName", userList.getName(appUser));
            // 该单据对应的修改人名称
            String updateUser = cdsTmp.getString("UpdateUser_");
            dataOut.setValue("UpdateName", userList.getName(updateUser));
        }
        return true;
    }

    // 查数据
    public boolean Download_AccAmount() {
        // Lists customer receivable account balances for the current month from AC_Amount2 under
        // the receivables root account, with category subtotals, zero rows and a grand-total row.
        DataRow headIn = this.dataIn().head();

        String YM = new FastDate().format("yyyyMM");
        // Correlated subquery for the insert below: it finds whether the outer row's account
        // already has a row for the current month.
        String sql = String.format("select AccCode_ from %s where CorpNo_=N'%s' and YM_='%s' and AccCode_=AA.AccCode_",
                "AC_Amount2",
                this.getCorpNo(), YM);

        // Before reading, current-month rows are created for each account that ended last month
        // non-zero and has no current row, with opening and closing equal to last month's closing
        // and zero movement. For example, last-month closing 500 gives a new row with InitAmount_
        // 500 and EndAmount_ 500.
        BatchScript bs = new BatchScript(this);
        bs.add(
                "insert into %s(CorpNo_,YM_,ParentCode_,AccCode_,InitAmount_,DrAmount_,CrAmount_,ProfitAmount_,EndAmount_,UpdateUser_,UpdateDate_,UpdateKey_) ",
                "AC_Amount2");
        bs.add(
                "select AA.CorpNo_,'%s',AA.ParentCode_,AA.AccCode_,AA.EndAmount_,0,0,0,AA.EndAmount_,'%s', now(),uuid() ",
                YM, this.getUserCode());
        bs.add(
                "from %s AA inner join %s AC on AA.CorpNo_=AC.CorpNo_ and AA.AccCode_=AC.Code_ and AA.CorpNo_='%s' and AA.YM_='%s' ",
                "AC_Amount2", "AccType2", this.getCorpNo(), new FastDate().inc(Datetime.DateType.Month, -1).getYearMonth());
        bs.add("and AA.EndAmount_<>0 and not exists(%s)", sql);
        // The insert is executed on its own, before and apart from the queries that follow.
        bs.exec();// 先预产生当前月份的资料,目的是为了得到期初数
        // 生成查询语句
        BuildQuery f1 = new BuildQuery(this); // 查当前月份的资料
        BuildQuery f2 = new BuildQuery(this);// 查当前月份没有资料的客户

        // Only accounts whose parent is this root are reported.
        String RootCode = AccBaseFactory.get(this).ACC_1400_ROOT();

        f1.byField("aa.CorpNo_", this.getCorpNo());
        f1.byField("aa.ParentCode_", RootCode);
        f1.byField("sc.Disable_", false);
        f1.byField("aa.YM_", YM);
        // 客户分类
        if (headIn.exists("ObjType_")) {
            // The category filter on customers is applied only when SearchText_ is blank; with
            // search text the category is ignored for this query.
            String objType = headIn.getString("SearchText_").trim();
            if ("".equals(objType)) {
                f1.byField("sc.ObjType_", headIn.getString("ObjType_"));
            }
        }
        if (headIn.exists("OutUPLevel_")) {
            f1.byField("sc.OutUPLevel_", headIn.getInt("OutUPLevel_"));
        }
        if (headIn.exists("CusType_")) {
            f1.byField("sc.CusType_", headIn.getString("CusType_"));
        }
        if (headIn.exists("SalesCode_")) {
            f1.byParam(String.format(
                    "exists(select CusCode_ from %s where CorpNo_='%s' and CusCode_=sc.Code_ and SalesCode_='%s')",
                    "CusSales", this.getCorpNo(), Utils.safeString(headIn.getString("SalesCode_"))));
        }
        if (headIn.exists("SearchText_")) {
            f1.byLink(new String[]{"sc.Code_", "sc.PYCode_", "sc.ERPCode_", "sc.ShortName_", "sc.Name_", "sc.CorpNo_",
                    "sc.Contact_", "sc.Tel1_", "sc.Mobile_", "sc.Address_"}, headIn.getString("SearchText_"));
        }
        if (headIn.exists("MaxRecord_")) {
            f1.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // With user accreditation on, only customers whose category starts with one of the user's
        // granted codes are listed.
        if (PdmTools.enableUserAccredit(this)) {
            f1.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(sc.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode())); // 限制权限
        }
        f1.add("select sc.Code_,sc.SalesCode_,sc.ShortName_,sc.Tel1_,sc.Contact_,sc.Mobile_,sc.SalesArea_,sc.Address_,sc.Remark_,");
        f1.add("aa.AccCode_,at2.Name_ as AccName,aa.InitAmount_,aa.DrAmount_,aa.CrAmount_,");
        f1.add("aa.ProfitAmount_,aa.EndAmount_,sc.CusType_ ");
        f1.add("from %s sc ", "cusinfo");
        f1.add("inner join %s aa on sc.CorpNo_=aa.CorpNo_ and sc.AccCode_=aa.AccCode_ ", "AC_Amount2");
        f1.add("inner join %s at2 on aa.CorpNo_=at2.CorpNo_ and aa.AccCode_=at2.Code_ ", "AccType2");
        f1.setOrderText("order by sc.Code_");
        var cdsAmount = f1.open();

        double InitAmount = 0;
        double DrAmount = 0;
        double CrAmount = 0;
        double EndAmount = 0;
        // IsType_ is declared on the output; category rows from getObjTypeList are listed first.
        this.dataOut().fields().add("IsType_");

        // 指定客户分类时，首先汇出各分类的汇总数据
        if (headIn.exists("ObjType_")) {
            // getObjTypeList fills dataOut with category rows; GetObjTypeAmount writes sums into
            // the current row, and those sums are also added to the grand totals that later
            // include the customer rows.
            PdmTools.getObjTypeList(this, this.dataOut(), headIn.getString("ObjType_"), "ShortName_");
            this.dataOut().first();
            while (!this.dataOut().eof()) {
                this.GetObjTypeAmount(this.dataOut().getString("Code_"));
                InitAmount = InitAmount + this.dataOut().getDouble("InitAmount_");
                DrAmount = DrAmount + this.dataOut().getDouble("DrAmount_");
                CrAmount = CrAmount + this.dataOut().getDouble("CrAmount_");
                EndAmount = EndAmount + this.dataOut().getDouble("EndAmount_");
                this.dataOut().next();
            }
        }

        // Customer balance rows are appended after any category rows and add to the same four
        // totals.
        cdsAmount.first();
        while (!cdsAmount.eof()) {
            this.dataOut().append().current().copyValues(cdsAmount.current());
            String salesCode = cdsAmount.getString("SalesCode_");
            this.dataOut().setValue("SalesName_", userList.getName(salesCode));

            InitAmount = InitAmount + cdsAmount.getDouble("InitAmount_");
            DrAmount = DrAmount + cdsAmount.getDouble("DrAmount_");
            CrAmount = CrAmount + cdsAmount.getDouble("CrAmount_");
            EndAmount = EndAmount + cdsAmount.getDouble("EndAmount_");
            cdsAmount.next();
        }

        // With IsShow_, customers whose account has no current-month row under the root are also
        // listed with all four amounts zero, which leaves the totals unchanged.
        if (headIn.getBoolean("IsShow_")) {
            f2.byField("ci.CorpNo_", this.getCorpNo());
            f2.byField("ci.Disable_", false);
            if (headIn.exists("ObjType_")) {
                f2.byField("ci.ObjType_", headIn.getString("ObjType_"));
            }
            if (headIn.exists("OutUPLevel_")) {
                f2.byField("ci.OutUPLevel_", headIn.getInt("OutUPLevel_"));
            }
            if (headIn.exists("CusType_")) {
                f2.byField("ci.CusType_", headIn.getString("CusType_"));
            }
            if (headIn.exists("SalesCode_")) {
                f2.byParam(String.format(
                        "exists(select CusCode_ from %s where CorpNo_='%s' and CusCode_=ci.Code_ and SalesCode_='%s')",
                        "CusSales", this.getCorpNo(), Utils.safeString(headIn.getString("SalesCode_"))));
            }
            if (headIn.exists("SearchText_")) {
                f2.byLink(new String[]{"ci.Code_", "ci.PYCode_", "ci.ERPCode_", "ci.ShortName_", "ci.Name_",
                        "ci.CorpNo_", "ci.Contact_", "ci.Tel1_", "ci.Mobile_", "ci.Address_"}, headIn.getString("SearchText_"));
            }
            if (headIn.exists("MaxRecord_")) {
                f2.setMaximum(headIn.getInt("MaxRecord_"));
            }
            f2.add("select ci.Code_,ci.SalesCode_,ci.ShortName_,ci.Tel1_,ci.Contact_,ci.Mobile_,ci.SalesArea_,ci.Address_,");
            f2.add("ci.Remark_,ci.AccCode_,at2.Name_ as AccName,ci.CusType_ from %s ci ", "cusinfo");
            f2.add("inner join %s at2 on ci.CorpNo_=at2.CorpNo_ and ci.AccCode_=at2.Code_ and ", "AccType2");
            f2.add("not exists(select AccCode_ from %s ", "AC_Amount2");
            f2.add("where YM_=N'%s' and CorpNo_=N'%s' and ci.AccCode_=AccCode_ and ParentCode_=N'%s') ", YM, this.getCorpNo(), RootCode);
            MysqlQuery cdsTmp = f2.open();
            cdsTmp.first();
            while (!cdsTmp.eof()) {
                this.dataOut().append().current().copyValues(cdsTmp.current());
                String salesCode = cdsTmp.getString("SalesCode_");
                this.dataOut().setValue("SalesName_", userList.getName(salesCode));

                this.dataOut().setValue("InitAmount_", 0);
                this.dataOut().setValue("DrAmount_", 0);
                this.dataOut().setValue("CrAmount_", 0);
                this.dataOut().setValue("EndAmount_", 0);
                cdsTmp.next();
            }
        }
        //判断成本是否锁账
        if (TAppACLockedSet.GetCostWarningk(this, new Datetime().getYearMonth())) {
            // The head flag tells the caller the current month's cost is locked.
            this.dataOut().head().setValue("toAccWarn_", true);
        }
        // The last row carries the 合计 label in AccCode_ and the four running sums.
        this.dataOut().append();
        this.dataOut().setValue("AccCode_", Lang.as("合计"));
        this.dataOut().setValue("InitAmount_", InitAmount);
        this.dataOut().setValue("DrAmount_", DrAmount);
        this.dataOut().setValue("CrAmount_", CrAmount);
        this.dataOut().setValue("EndAmount_", EndAmount);
        this.dataOut().post();
        // 把查到的数据返回
        return true;
    }

    /**
     * Returns the configured footer text for the AR statement report in the output head.
     */
    public boolean GetReportCheckARFoot() {
        ReportOptions app = new ReportOptions(this);
        this.dataOut().head().setValue("FootRemark", app.GetReportCheckARFoot());
        return true;
    }

    // 收付款单打印数据
    public boolean GetReportData1() throws DataValidateException {
        // 定义服务中要使用的变数
        String FTableFlag = "";
        // Print feed shared by receipts and payments: TB_ AR selects ARCashH, cusinfo and ARCashB,
        // while TB_ AP selects APCashH, supinfo and APCashB.
        String FTableFlag1 = "";
        String FTableFlag2 = "";

        DataRow headIn = this.dataIn().head(); // 传入的单头
        ReportOptions app = new ReportOptions(this);
        MysqlQuery cdsTmp = new MysqlQuery(this);
        MysqlQuery cdsBank = new MysqlQuery(this);
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();

        // 定义内部变数
        String TBNo = headIn.getString("TBNo_");
        String TB = headIn.getString("TB_");
        if (TB.equals(TBType.AR.name())) {
            FTableFlag = "ARCashH";
            FTableFlag1 = "cusinfo";
            FTableFlag2 = "ARCashB";
        }
        if (TB.equals(TBType.AP.name())) {
            FTableFlag = "APCashH";
            FTableFlag1 = "supinfo";
            FTableFlag2 = "APCashB";
        }

        // Number and type are checked after the table choice but before any query.
        DataValidateException.stopRun(Lang.as("单号不允许为空"), "".equals(TBNo));
        DataValidateException.stopRun(Lang.as("单别不允许为空"), "".equals(TB));
        cdsTmp.add( // 读出单头资料
                "select h.TBDate_,h.DueDate_,h.TBNo_,h.ObjCode_,h.ObjName_,h.Remark_,h.AppUser_,");
        cdsTmp.add("h.SalesCode_,h.OriAmount_,h.BankName_,c.Address_,c.Tel1_,c.Mobile_,c.Contact_ ");
        cdsTmp.add("from %s h left join %s c on h.CorpNo_=c.CorpNo_ and h.ObjCode_=c.Code_", FTableFlag, FTableFlag1);
        cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s'", this.getCorpNo(), TBNo);
        cdsTmp.open();

        // Head fields are filled only when the voucher is found; the detail query below runs
        // either way.
        if (!cdsTmp.eof()) {
            String BankName = cdsTmp.getString("BankName_");
            // AccountBank comes from the bank master's AccountBank_ by bank name, falling back to
            // the bank name itself.
            cdsBank.add("select AccountBank_ from %s where CorpNo_=N'%s' and Name_=N'%s'", "scmbank", this.getCorpNo(), BankName);
            cdsBank.open();
            if (!cdsBank.eof()) {
                cdsTranH.setValue("AccountBank", cdsBank.getString("AccountBank_"));
            } else
                cdsTranH.setValue("AccountBank", BankName);
            cdsTranH.setValue("OriAmount_", cdsTmp.getDouble("OriAmount_"));
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("DueDate_", cdsTmp.getDatetime("DueDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("ObjName_", cdsTmp.getString("ObjName_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("PrintUser_", this.getSession().getUserName());
            cdsTranH.setValue("CorpName_", app.getCorpName());

            // 该单据对应的制单人名称
            String appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", userList.getName(appUser));
            // 该单据对应的业务员名称
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTranH.setValue("SalesName", userList.getName(salesCode));
            cdsTranH.setValue("Contact_", cdsTmp.getString("Contact_"));
            cdsTranH.setValue("Address_", cdsTmp.getString("Address_"));
            // Tel1_ falls back to the contact's Mobile_ when the phone is empty.
            if (!"".equals(cdsTmp.getString("Tel1_"))) {
                cdsTranH.setValue("Tel1_", cdsTmp.getString("Tel1_"));
            } else
                cdsTranH.setValue("Tel1_", cdsTmp.getString("Mobile_"));
        }
        // 特定账套的付款单显示审核记录
        if ("224005".equals(this.getCorpNo()) && TB.equals(TBType.AP.name())) {
            // For one specific corp and payment vouchers only, the approvers of an approved flow
            // (Status_ 1) are listed one per line in WFFlow_.
            cdsTmp.clear();
            cdsTmp.add("select b.FlowUser_ from %s h", "wf_flowh");
            cdsTmp.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ and b.HUID_=h.UID_",
                    "wf_flowb");
            cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s' and h.Status_=1", this.getCorpNo(), TBNo);
            cdsTmp.openReadonly();
            if (!cdsTmp.eof()) {
                StringBuffer wf = new StringBuffer();
                cdsTmp.first();
                while (cdsTmp.fetch()) {
                    wf.append(String.format(Lang.as("%s已核准%s"), userList.getName(cdsTmp.getString("FlowUser_")), "\n"));
                }
                // Each line ends in a newline, and the substring drops the final character so the
                // text does not end with one.
                cdsTranH.setValue("WFFlow_", wf.substring(0, wf.length() - 1));
            }
        }

        // Detail lines are read in It_ order and only TBNo_, It_, Amount_ and Subject_ are copied
        // out.
        cdsTmp.clear();
        cdsTmp.add( // 读出单身资料
                "select TBNo_,It_,Amount_,Subject_ from %s where CorpNo_=N'%s' and TBNo_=N'%s' order by It_", FTableFlag2,
                this.getCorpNo(), TBNo);
        cdsTmp.open();
        while (!cdsTmp.eof()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(), new String[]{"TBNo_", "It_", "Amount_", "Subject_"});
            cdsTranB.post();
            cdsTmp.next();
        }

        return true;
    }

    /**
     * 清空单别后查询应收资料
     */
    public boolean getARInfo() throws DataValidateException {
        // Blanks any incoming TB_ before running the same query as getARInfo2.
        DataRow headIn = this.dataIn().head();
        if (headIn.hasValue("TB_")) {
            headIn.setValue("TB_", "");
        }
        return getARInfo2();
    }

    /**
     * 查询应收资料
     * 
     * @return
     * @throws DataValidateException
     */
    public boolean getARInfo2() throws DataValidateException {
        // Runs the query through a TAppTranAR_getARInfo bean given this service as its handle with
        // true as the second argument, and returns its result.
        TAppTranAR_getARInfo obj = SpringBean.get(TAppTranAR_getARInfo.class);
        obj.init(this, true);
        return obj.execute();
    }

    public boolean getARDetailByYear() throws DataValidateException {
        // Monthly summary for one party from ARAPamount, with the amount columns summed per month.
        DataRow headIn = this.dataIn().head();
        String Code = headIn.getString("ObjCode_");
        if ("".equals(Code)) {
            throw new DataValidateException(Lang.as("传入之代码不允许为空！"));
        }

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        // The month range compares the YMFrom_ and YMTo_ strings as given.
        f.byBetween("YM_", headIn.getString("YMFrom_"), headIn.getString("YMTo_"));
        // Without TB_ the query covers the range from AR through AS, so both ledgers can be summed
        // together.
        if (headIn.hasValue("TB_")) {
            f.byField("TB_", headIn.getString("TB_"));
        } else
            f.byRange("TB_", TBType.AR.name(), "AS");
        if (headIn.hasValue("Currency_")) {
            f.byField("Currency_", headIn.getString("Currency_"));
        }
        f.byField("ObjCode_", Code);

        // 隐藏历史数据
        Variant day = new Variant();
        // With history hiding, only months from the month after (today minus N days) onward
        // remain; for example, N of 30 starts one month after the month that was 30 days ago.
        if (HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("YM_>=%s",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).inc(Datetime.DateType.Month, 1).getYearMonth()));
        }

        f.add("select YM_,ObjCode_,Remark_,Currency_,");
        f.add("sum(InitAmount_) as InitAmount_,sum(AddAmount_) as AddAmount_,sum(BackAmount_) as BackAmount_,");
        f.add("sum(ActualAmount_) as ActualAmount_,sum(AdjAmount_) as AdjAmount_,");
        f.add("sum(TaxAmount_) as TaxAmount_,sum(BillAmount_) as BillAmount_,sum(EndAmount_) as EndAmount_");
        f.add("from %s ", "ARAPamount");
        // The grouping clause is passed through setOrderText, so rows are grouped by YM_ and no
        // explicit ORDER BY is added.
        f.setOrderText("group by YM_");
        var ds = f.openReadonly();
        // An empty result throws instead of returning an empty set.
        if (ds.eof()) {
            throw new DataValidateException(Lang.as("当前年月区间未找到相应数据！"));
        }

        // 补齐期间缺失的年月
        var dataOut = this.dataOut();
        // Gap filling covers only the months between YMFrom_ and the first returned row's YM_,
        // each added with only YM_ set; for example, YMFrom_ three months before the first data
        // month adds three placeholder rows. Later gaps are left as they are.
        Datetime ymFrom = new FastDate(headIn.getString("YMFrom_"));
        FastDate ymTo = new FastDate(ds.getString("YM_"));
        if (ymFrom.before(ymTo)) {
            while (Integer.parseInt(ymFrom.getYearMonth()) < Integer.parseInt(ymTo.getYearMonth())) {
                dataOut.append();
                dataOut.setValue("YM_", ymFrom.getYearMonth());
                ymFrom = ymFrom.inc(Datetime.DateType.Month, 1);
            }
        }
        dataOut.appendDataSet(ds);

        return true;
    }

    /**
     * Same as getARDetailByYear but fixed to AP rows, returning raw ARAPamount rows without
     * summing.
     */
    public boolean getAPDetailByYear() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String Code = headIn.getString("ObjCode_");
        if ("".equals(Code)) {
            throw new DataValidateException(Lang.as("传入之代码不允许为空！"));
        }
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.AP.name());
        f.byField("ObjCode_", Code);
        f.byBetween("YM_", headIn.getString("YMFrom_"), headIn.getString("YMTo_"));
        if (headIn.hasValue("Currency_")) {
            f.byField("Currency_", headIn.getString("Currency_"));
        }

        // 隐藏历史数据
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("YM_>=%s",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).inc(Datetime.DateType.Month, 1).getYearMonth()));
        }

        f.add("select * from %s ", "ARAPamount");
        // Opened for writing, unlike the AR version which opens read-only.
        var ds = f.open();
        if (ds.eof()) {
            throw new DataValidateException(Lang.as("当前年月区间未找到相应数据！"));
        }

        // 补齐期间缺失的年月
        var dataOut = this.dataOut();
        // Same leading-gap filling as the AR version: months from YMFrom_ up to the first returned
        // row's YM_.
        Datetime ymFrom = new FastDate(headIn.getString("YMFrom_"));
        FastDate ymTo = new FastDate(ds.getString("YM_"));
        if (ymFrom.before(ymTo)) {
            while (Integer.parseInt(ymFrom.getYearMonth()) < Integer.parseInt(ymTo.getYearMonth())) {
                dataOut.append();
                dataOut.setValue("YM_", ymFrom.getYearMonth());
                ymFrom = ymFrom.inc(Datetime.DateType.Month, 1);
            }
        }
        dataOut.appendDataSet(ds);

        return true;
    }

    // 删除单据
    public boolean delete() throws DataValidateException {

        // Deletes a voucher's head and detail rows together in one transaction.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            String ATBNo = headIn.getString("TBNo_");
            OpenTranDetail(cdsTranH, cdsTranB, ATBNo, true);
            // Only a found, Final_ voucher is refused. A missing number passes, and since AllowEof
            // was true nothing is deleted and true is still returned.
            DataValidateException.stopRun(Lang.as("已生效的单据不允许删除！"),
                    cdsTranH.size() > 0 && cdsTranH.getBoolean("Final_"));
            if (cdsTranB.size() > 0) {
                while (cdsTranB.fetch()) {
                    cdsTranB.delete();
                }
            }
            // Details are removed before the head inside the same transaction.
            if (cdsTranH.size() > 0) {
                cdsTranH.delete();
            }

            tx.commit();
            return true;
        }
    }

    // 产生应收账单并生效
    public boolean createRB() throws DataException {
        // Creates an RB fee bill with one line for the amount through TAppTranFY and then makes it
        // effective, returning its number.
        DataRow headIn = this.dataIn().head();

        // The code read from DeptCode_ is written to the bill's DeptCode_ field; an empty value
        // stops the call.
        String cusCode = headIn.getString("DeptCode_");
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), Utils.isEmpty(cusCode));
        double oriAmount = headIn.getDouble("OriAmount_");

        // 初始化数据集
        DataSet dataRB = new DataSet();
        DataRow headRB = dataRB.head();
        // 准备表头数据
        headRB.setValue("TB_", TBType.RB.name()); // 单别
        headRB.setValue("DueDate_", new FastDate()); // 到期日期
        headRB.setValue("TBDate_", new FastDate()); // 交易日期
        headRB.setValue("DeptCode_", cusCode); // 部门代码
        headRB.setValue("SalesCode_", this.getUserCode()); // 业务员
        headRB.setValue("ExRate_", 1); // 汇率
        headRB.setValue("Status_", 0); // 状态(0未生效)
        headRB.setValue("Currency_", "CNY"); // 帐套币别
        headRB.setValue("Final_", false); // 是否生效
        headRB.setValue("IsBE_", false); // 是否为储值卡费用单
        // The bill always uses this income account, CNY, exchange rate 1 and today's date.
        headRB.setValue("AccCode_", AccBaseFactory.get(this).ACC_5100_1030());
        headRB.setValue("AccName_", Lang.as("营业收入-主营业外收入"));
        headRB.setValue("OriAmount_", oriAmount);
        headRB.setValue("Remark_", headIn.getString("Remark_"));
        headRB.setValue("ManageNo_", headIn.getString("ManageNo_"));

        dataRB.append();
        dataRB.setValue("It_", 1);
        dataRB.setValue("OriAmount_", oriAmount);
        dataRB.setValue("Subject_", headIn.getString("Subject_"));
        dataRB.setValue("Remark_", headIn.getString("Remark_"));
        dataRB.setValue("Final_", false); // 是否生效

        // The fee service is obtained with this service's handle and fed through its dataIn like a
        // client call.
        var obj = Application.getBean(this, TAppTranFY.class);

        obj.dataIn().head().copyValues(headRB);
        obj.dataIn().appendDataSet(dataRB);
        // The return value of append is not checked; the new number is read from the fee service's
        // output head.
        obj.append();

        String tbNo = obj.dataOut().head().getString("TBNo_");
        // The number is returned both as an output row and in the output head.
        this.dataOut().append().setValue("TBNo_", tbNo);

        // 对刚创建的应收账单进行生效
        obj.dataIn().clear();
        obj.dataIn().head().setValue("TBNo_", tbNo);
        obj.dataIn().head().setValue("Status_", TBStatusEnum.已生效);
        // The fee service's input is cleared and reused to request the effective status; its
        // return value is not checked.
        obj.update_status();
        this.dataOut().head().setValue("TBNo_", tbNo);// 生成的单号
        return true;
    }

    /**
     * 收款单明细查询检索
     * 
     * @return
     * @throws DataValidateException
     * @throws DataQueryException
     */
    @SuppressWarnings("unchecked")
    public boolean getExportDetail() throws DataValidateException, DataQueryException {
        // At least one input row is required; each row's TBNo_ becomes part of the number list.
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), this.dataIn().eof());
        BuildQuery f = new BuildQuery(this);
        List<String> tbNos = new ArrayList<String>();
        while (this.dataIn().fetch()) {
            tbNos.add(this.dataIn().getString("TBNo_"));
        }
        f.byField("h.CorpNo_", this.getCorpNo());
        // Output has one row per detail line of each listed voucher, with head columns repeated.
        f.byRange("h.TBNo_", tbNos.toArray(new String[0]));
        f.add("select h.TBNo_,h.TBDate_,h.DueDate_,h.ObjType_,h.Offset_,h.Currency_,h.ObjCode_,");
        f.add("h.ObjName_,h.CardNo_,h.BankName_,h.SalesCode_,h.OriAmount_,h.Status_,h.Final_,");
        f.add("h.AccCode_,h.Remark_,h.UpdateUser_,h.IsBE_,h.Subject_,h.UpdateDate_,");
        f.add("h.AppUser_,h.AppDate_,h.ManageNo_,c.SalesCode_ as CusSalesCode,");
        f.add("b.It_,b.Subject_ as BSubject_,b.Amount_,b.HandlingFee_");
        f.add("from %s h", "ARCashH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ARCashB");
        f.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.ObjCode_", "cusinfo");
        MysqlQuery cdsTmp = f.openReadonly();

        // Department names come from a cached batch so repeated codes need no extra query.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);

        while (cdsTmp.fetch()) {
            dataOut().append();
            dataOut().copyRecord(cdsTmp.current());
            // 制单人
            String appUser = cdsTmp.getString("AppUser_");
            dataOut().setValue("AppName_", userList.getName(appUser));
            // 修改人
            String updateUser = cdsTmp.getString("UpdateUser_");
            dataOut().setValue("UpdateName_", userList.getName(updateUser));
            // 业务员
            String salesCode = cdsTmp.getString("SalesCode_");
            dataOut().setValue("SellsName_", userList.getName(salesCode));
            // 收款客户对应业务员
            String cusSalesCode = cdsTmp.getString("CusSalesCode");
            dataOut().setValue("CusSalesName", userList.getName(cusSalesCode));
            // 收款会计科目
            String accCode = cdsTmp.getString("AccCode_");
            if (!"".equals(accCode)) {
                dataOut().setValue("AccName_", FinanceTools.GetAccName(this, accCode));
            }
            // 部门名称
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
            dataOut().setValue("DeptName", deptName);
            // 会员卡号
            String cardNo = cdsTmp.getString("CardNo_");
            // Card names are read with one query per row that has a card number.
            if (!"".equals(cardNo)) {
                MysqlQuery ds = new MysqlQuery(this);
                ds.add("select * from %s where CorpNo_='%s' and Code_='%s'", "vipcard", this.getCorpNo(), cardNo);
                ds.open();
                if (!ds.eof()) {
                    dataOut().setValue("CardName_", ds.getString("Name_"));
                }
            }
        }
        return true;
    }

    /**
     * 更新审核记录，并将单据状态还原为未生效
     * 
     * @throws TBNoNotFindException
     * @throws WorkingException 
     * @throws DataValidateException 
     */
    public boolean updateFlowH_B() throws TBNoNotFindException, WorkingException, DataValidateException {
        // The workflow record is updated before the voucher is read, so that update happens even
        // when one of the checks below throws. No transaction is opened here.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("单号不允许为空"));
        }
        // 更新审核记录
        WorkflowConfig.updateFlowH_B(this, tbNo);
        // 更新单据状态
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "ARCashH");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        dsH.open();

        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }

        // An effective voucher is refused; any other status, void included, is set back to not
        // effective.
        if (dsH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效) {
            throw new DataValidateException(String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
        }

        dsH.edit();
        dsH.setValue("Status_", TBStatusEnum.未生效);
        dsH.setValue("UpdateUser_", getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();

        return true;
    }

    public boolean updateLock() throws DataValidateException {
        DataRow head = dataIn().head();
        // The boolean Status_ is written as lock_ on every listed voucher of the session's corp;
        // CorpNo_ in the input is only checked for presence.
        boolean status = head.getBoolean("Status_");
        DataValidateException.stopRun(Lang.as("公司别不允许为空！"), !head.hasValue("CorpNo_"));
        // One UPDATE per input row, joined by semicolons and sent in a single exec.
        BatchScript bs = new BatchScript(this);
        while (dataIn().fetch()) {
            bs.add("update %s set lock_=%s where CorpNo_='%s' and TBNo_='%s'", "ARCashH", status,
                    this.getCorpNo(), dataIn().getString("TBNo_"));
            bs.addSemicolon();
        }
        bs.exec();
        return true;
    }

    /**
     * 冲账作业-订单号引入
     * 
     * @throws DataValidateException
     */
    public boolean searchODBill() throws DataValidateException {
        // Lists effective sales orders (type OD) of one customer in a date range, with how much of
        // each has been received, sold and finished.
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("请选择客户进行查询！"), !headIn.hasValue("CusCode_"));
        DataValidateException.stopRun(Lang.as("起始日期不允许为空！"), !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), !headIn.hasValue("TBDate_To"));
        String cusCode = headIn.getString("CusCode_");

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byField("h.TB_", TBType.OD.name());
        f.byField("h.CusCode_", cusCode);
        f.byField("h.Status_", TBStatusEnum.已生效.ordinal());
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            f.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("OutDate_From") && headIn.hasValue("OutDate_To")) {
            f.byBetween("h.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        }
        if (headIn.hasValue("Type_")) {
            // Type_ "0" keeps orders received for less than sold, "1" keeps orders received
            // exactly as sold with sales above zero, any other value keeps orders with no sales.
            // For example, received 300 against sold 500 matches "0".
            switch (headIn.getString("Type_")) {
                case "0": // 未结款
                    f.byParam("ifnull(s1.ARAmount_,0)<ifnull(s2.BCAmount_,0)");
                    break;
                case "1": // 已冲清
                    f.byParam("ifnull(s1.ARAmount_,0)=ifnull(s2.BCAmount_,0) and ifnull(s2.BCAmount_,0)>0");
                    break;
                default: // 未冲账
                    f.byParam("ifnull(s2.BCAmount_,0)=0");
                    break;
            }
        }

        if (headIn.hasValue("Finish_")) {
            // Finish_ "0" keeps orders with any unfinished line, "1" keeps orders whose lines are
            // all 1, any other value keeps orders with a line at 2.
            switch (headIn.getString("Finish_")) {
                case "0": // 0-未完成
                    f.byParam("s3.MinFinish=0");
                    break;
                case "1": // 1-已完成
                    f.byParam("s3.MinFinish=1 and s3.MaxFinish=1");
                    break;
                default: // 2-已结案
                    f.byParam("s3.MaxFinish=2");
                    break;
            }
        }

        // s1 sums detail amounts and fees of effective receipts per ODNo_, s2 sums sales detail
        // amounts per OrdNo_, and s3 gives the lowest and highest Finish_ of the order lines.
        f.add("select h.TBNo_,h.ManageNo_,h.TBDate_,h.OutDate_,h.Amount_,h.Currency_,h.Remark_,s2.BCAmount_,");
        f.add("s1.ARAmount_,s1.FYAmount_,s3.MaxFinish,s3.MinFinish from %s h", "OrdH");
        // 已生效收款单的冲账金额累计
        f.add("left join (select b.CorpNo_,b.ODNo_,sum(b.Amount_) as ARAmount_,sum(b.HandlingFee_) as FYAmount_");
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ARCashH", "ARCashB");
        f.add("where h.CorpNo_='%s' and h.ObjCode_='%s' and h.Status_=%s group by b.ODNo_)s1", getCorpNo(), cusCode,
                TBStatusEnum.已生效.ordinal());
        f.add("on s1.CorpNo_=h.CorpNo_ and s1.ODNo_=h.TBNo_");
        // 销售单的订单金额累计
        f.add("left join (select b.CorpNo_,b.OrdNo_,sum(b.OriAmount_) as BCAmount_");
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H", "TranB1B");
        f.add("where h.CorpNo_='%s' and h.CusCode_='%s' and h.Status_=1 group by b.OrdNo_)s2", getCorpNo(), cusCode);
        f.add("on s2.CorpNo_=h.CorpNo_ and s2.OrdNo_=h.TBNo_");
        // 订单进度
        f.add("left join(select h.CorpNo_,h.TBNo_,max(b.Finish_) as MaxFinish,min(b.Finish_) as MinFinish");
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH", "OrdB");
        f.add("where h.CorpNo_='%s' and h.CusCode_='%s' and h.Status_=1 group by h.TBNo_)s3", getCorpNo(), cusCode);
        f.add("on s3.CorpNo_=h.CorpNo_ and s3.TBNo_=h.TBNo_");
        f.setOrderText("order by h.TBDate_,h.TBNo_");
        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());
        // The label comes from the min and max Finish_: both 1 gives 已完成, min 0 gives 未完成,
        // anything else gives 已结案; for example, min 1 with max 2 gives 已结案.
        while (dataOut().fetch()) {
            if (dataOut().getInt("MinFinish") == 1 && dataOut().getInt("MaxFinish") == 1) {
                dataOut().setValue("FinishName", Lang.as("已完成"));
            } else {
                dataOut().setValue("FinishName",
                        dataOut().getInt("MinFinish") == 0 ? Lang.as("未完成") : Lang.as("已结案"));
            }
        }
        return true;
    }

    /**
     * 请款单明细：已生效且未收款
     */
    public boolean searchRF() {
        // Lists payment-request lines from effective, final requests that are waiting for payment
        // and have no receipt number yet.
        DataRow headIn = this.dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        // Aliases match save's detail fields: RFNo_/RFIt_ are the request line and TBNo_/It_ its
        // statement line.
        query.add("select b.TBNo_ as RFNo_,b.It_ as RFIt_,b.CRNo_ as TBNo_,b.CRIt_ as It_,h.ObjCode_ as CusCode_,");
        query.add("h.ObjName_ as CusName_,b.DueDate_,b.Subject_,b.SrcNo_,b.Amount_ from %s h", "arcash_applyh");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "arcash_applyb");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", this.getCorpNo());
        where.eq("h.Status_", TBStatusEnum.已生效.ordinal()).eq("h.Final_", true);
        where.eq("b.ARStatus_", ARCashApplyBEntity.ARApplyStatusEnum.待收款.ordinal());
        if (headIn.hasValue("CusCode_"))
            where.eq("h.ObjCode_", headIn.getString("CusCode_"));
        // toDayEnd makes the end date include the whole day.
        if (headIn.hasValue("TBDate_To"))
            where.lte("h.TBDate_", headIn.getDatetime("TBDate_To").toDayEnd());
        if (headIn.hasValue("TBNo_"))
            where.like("b.CRNo_", headIn.getString("TBNo_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("SrcNo_"))
            where.like("b.SrcNo_", headIn.getString("SrcNo_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("RFNo_"))
            where.like("b.TBNo_", headIn.getString("RFNo_"), SqlWhere.LinkOptionEnum.All);
        where.build();
        // Appended after the built WHERE clause, so it is ANDed onto it.
        query.add("and (b.ARNo_='' or b.ARNo_ is null)");
        query.add("order by b.TBNo_,b.It_");
        query.openReadonly();
        dataOut().appendDataSet(query);
        return true;
    }

    /**
     * Lists the effective receipt lines recorded against one order number.
     */
    public boolean getDetailAR() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String ordNo = headIn.getString("OrdNo_");
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), Utils.isEmpty(ordNo));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBNo_,h.TBDate_,h.BankName_,h.Remark_,b.Amount_,b.HandlingFee_,b.Subject_");
        ds.add("from %s b", "ARCashB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ARCashH");
        ds.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.ODNo_", ordNo).eq("h.Status_", TBStatusEnum.已生效).build();
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * Returns the bank master's Remark_ for the bank name, or an empty string when no bank
     * matches; used as BankAccount_ in the ERP upload.
     */
    private String getBankAccount(String name) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Remark_ from %s where CorpNo_='%s' and Name_='%s'", "scmbank", this.getCorpNo(), name);
        ds.open();
        return ds.eof() ? "" : ds.getString("Remark_");
    }

    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo, boolean AllowEof)
            throws DataValidateException {
        // Both queries are cleared first so the same objects can be reloaded for another number.
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ARCashH", this.getCorpNo(), ATBNo);
        cdsTranH.open();
        // With AllowEof false a missing head throws with the number in the message.
        if (cdsTranH.eof() && !AllowEof)
            throw new DataValidateException(String.format(Lang.as("找不到单据编号：%s"), ATBNo));

        cdsTranB.clear();
        cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ARCashB", this.getCorpNo(), ATBNo);
        cdsTranB.open();
        // 如果单身为空，默认重生第一笔单身 = 单头的值
        if (cdsTranB.eof() && !AllowEof) {
            if(!CusMenus.isOrderMenu(this,"FrmCheckOrderBill")){
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", this.getCorpNo());
                cdsTranB.setValue("TBNo_", ATBNo);
                cdsTranB.setValue("It_", 1);
                cdsTranB.setValue("Subject_", cdsTranH.getString("Subject_"));
                cdsTranB.setValue("Amount_", cdsTranH.getDouble("OriAmount_"));
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                cdsTranB.post();
            }
        }
    }

    /**
     * Revokes an effective voucher: reverses its book postings with the opposite signs of
     * UpdateStatus1, reopens linked statement lines, revokes and voids any linked FY fee bill,
     * uploads to ERP, and after commit queues the statement cancellation chosen inside the
     * transaction.
     */
    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws DataException {

        try (Transaction tx = new Transaction(this)) {

            // isAsync skips the permission check, the in-transfer check and the manual-only rule
            // below.
            boolean isAsync = dataIn().head().getBoolean("isAsync");
            // 检查当前用户是否有权限撤销
            var ps = new PassportRecord(this, "acc.ar.manage");
            DataValidateException.stopRun(Lang.as("您没有收款单撤销权限，不允许撤销！"), !ps.isCancel() && !isAsync);
            OpenTranDetail(cdsTranH, cdsTranB, tbNo);
            ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
            DataValidateException.stopRun(Lang.as("任务还在执行中，不允许撤销！"), billTypeEnum == ToBillTypeEnum.抛转中  && !isAsync);
            // 判断单据消费券是否发放过
            Optional<Plugin_TAppTranAR_Actual> pluginsOne = PluginFactory.getPlugin(this,
                    Plugin_TAppTranAR_Actual.class);
            // Coupon recovery by the plugin runs before the status checks below.
            if (pluginsOne.isPresent()) {
                pluginsOne.get().updateStatus_isCreateCP(this, cdsTranB); // 回收已发放的消费券
            }
            // 启用工作流时，更新审核流程状态
            final boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(this, DataRow.of("tb", TBType.AR.name())).getHeadOutElseThrow()
                    .getBoolean("WorkFlowEnabled_");
            // The workflow flag is read per call from the AR options service.
            if (workFlowEnabled) {
                WorkflowConfig.updateFlowStatus(this, tbNo);
            }
            // 还原网单的付款状态
            boolean isCustomer = CusMenus.isOrderMenu(this, "FrmMonitorOC");
            // Resets the paid flag on linked online orders when the FrmMonitorOC menu is ordered;
            // this also runs before the status checks.
            withdraw(cdsTranB, isCustomer);
            // 判断单据是否已经抛转到财务
            ITransferAcc bean = ITransferAcc.getBean(TBType.AR);
            // A voucher already transferred to accounting cannot be revoked.
            if (bean != null) {
                if (bean.isToAccAR(this, tbNo)) {
                    throw new DataValidateException(Lang.as("此单已抛转至财务不允许撤销！"));
                }
            }
            // 只有已生效的单据才可以撤销
            if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.未生效) {
                throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
            }
            if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废) {
                throw new DataValidateException(
                        String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), cdsTranH.getDatetime("UpdateDate_"),
                                cdsTranH.getString("UpdateUser_")));
            }
            // After the not-effective and void cases, any other non-effective status, such as sent
            // for approval, is refused.
            if (cdsTranH.getEnum("Status_", TBStatusEnum.class) != TBStatusEnum.已生效) {
                throw new DataValidateException(Lang.as("只有已生效的单据才可以撤销！"));
            }

            // The ERP lock_ check applies only when ERP sync is on and the request did not itself
            // come from the ERP (SyncERPToVine).
            boolean syncErp = EnableSyncERP.isOn(this);
            // 来自ERP同步时不检查ERP锁定状态
            if (dataIn().head().hasValue("SyncERPToVine")) {
                syncErp = false;
            }
            if (syncErp && cdsTranH.getBoolean("lock_")) {
                throw new DataValidateException(Lang.as("ERP中此收款单已抛转传票，不允许撤销！"));
            }

            // BillNo_ is captured before it is cleared below, because both the OffsetStatus_
            // rewrite and the statement cancellation use it.
            String billNo = cdsTranH.getString("BillNo_");
            CreateBillEnum createBillEnum = ArBook.verifyCR(this, billNo, tbNo, false, cdsTranH.getString("ObjCode_"));
            // Source_ 0 marks a manually created voucher; any other source may be revoked only
            // through an asynchronous call.
            boolean isManual = cdsTranH.getInt("Source_") == 0; // 是否手动生成的收款单
            // 非手动建立的收款单只允许异步撤销
            if (!isManual && !isAsync)
                throw new DataValidateException(
                        String.format(Lang.as("此收款单不是手动建立，不允许手动撤销！如需撤销，请撤销对账单据 %s"), billNo));

            // 检查账套是否已关账
            TAppACLockedSet.checkFinancialColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
            // 检查收款单是否已同步U8
            var u8 = PluginFactory.getPlugin(this, Plugin_SearchU8.class);
            // The U8 plugin check runs only when that plugin is present.
            if (u8.isPresent()) {
                u8.get().isSyncToU8(this, tbNo, List.of("accept"));
            }
            /** 更新账簿金额区间 **/
            UpdateManager um = new UpdateManager(this);
            // Book month comes from the voucher date, and all five books are registered before
            // data is added; nothing is posted until execute.
            um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());

            um.addBook(new BankBook());
            um.addBook(new ARAmountBook());
            um.addBook(new ASAmountBook());
            um.addBook(new VipAmountBook());
            um.addBook(new ObjTypeAmountBook());

            /** 记录余额变化 **/
            double creditAmount = cdsTranH.getDouble("OriAmount_");

            // Each detail row linked to a statement line reopens that line through updateCR with
            // status not effective.
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                if (!Utils.isEmpty(cdsTranB.getString("CRNo_"))) {
                    // 还原对账单的冲账金额
                    updateCR(cdsTranB.getString("CRNo_"), cdsTranB.getInt("CRIt_"), TBStatusEnum.未生效, "",
                            cdsTranB.getString("SrcNo_"), cdsTranB.getDouble("BillAmount_"), null);
                }
            }

            // Back to not effective: Final_ off, sync status reset, BillNo_ cleared and ToBill_
            // set back to waiting.
            cdsTranH.edit();
            cdsTranH.setValue("Status_", TBStatusEnum.未生效);
            cdsTranH.setValue("Final_", false);
            cdsTranH.setValue("SyncStatus_", 0); // 还原同步状态
            // If the old bill number contains the customer code, OffsetStatus_ is set true on the
            // revoked voucher.
            if (billNo.contains(cdsTranH.getString("ObjCode_"))) { // 冲账单撤销时回写原收款单状态
                cdsTranH.setValue("OffsetStatus_", true);
            }
            cdsTranH.setValue("BillNo_", "");
            cdsTranH.setValue("ToBill_", ToBillTypeEnum.待抛转);

            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());

            cdsTranH.post();

            // 银行帐账簿
            BankData data = um.add(new BankData());
            // The bank entry reverses the one made when the voucher became effective.
            data.setDate(cdsTranH.getDatetime("TBDate_"));// 日期
            data.setBankCode(cdsTranH.getString("BankName_"));// 帐号
            data.setEndExRate(cdsTranH.getDouble("ExRate_"));// 汇率
            double amount = cdsTranH.getDouble("Amount_");
            double oAmount = cdsTranH.getDouble("OriAmount_");
            // The collection account 代收账户 forces amount to 0, so the else branch runs with
            // OutAmount 0 while LocalEndAmount still gets oAmount.
            if ("代收账户".equals(cdsTranH.getString("BankName_"))) {
                amount = 0;
            }
            // Revoke signs: a positive Amount_ 1000 with OriAmount_ 1000 posts InAmount -1000 and
            // LocalEndAmount -1000, undoing the +1000 of UpdateStatus1; zero or negative amounts
            // go to OutAmount as they are.
            if (amount > 0) {
                data.setInAmount(amount * -1);// 进帐
                data.setLocalEndAmount(oAmount * -1);
            } else {
                data.setOutAmount(amount);// 出帐
                data.setLocalEndAmount(oAmount);// 本币余额
            }

            // 如果已冲销则更新应收账簿资料
            if (cdsTranH.getBoolean("Offset_")) {
                // 应收账簿
                if (cdsTranH.getBoolean("IsBE_")) {
                    // 储值卡
                    VipAmountData arData = um.add(new VipAmountData());
                    arData.setCusCode(cdsTranH.getString("ObjCode_"));// 客户编号
                    arData.setCardNo(cdsTranH.getString("CardNo_"));
                    arData.setCurrency(cdsTranH.getString("Currency_"));
                    arData.setDate(cdsTranH.getFastDate("TBDate_"));// 日期
                    arData.setDiffAmount(cdsTranH.getDouble("Amount_") * -1);// 发生额
                    // 账单金额只记入剩余账单为0的金额
                    if (cdsTranH.getDouble("RemainAmount_") == 0) {
                        // BillAmount is recorded only when RemainAmount_ is 0, that is when the
                        // whole receipt had been offset.
                        arData.setBillAmount(cdsTranH.getDouble("Amount_"));
                    }
                } else {
                    // 普通收款单
                    ARAmountData arData = um.add(new ARAmountData());
                    arData.setCusCode(cdsTranH.getString("ObjCode_"));// 客户编号
                    arData.setDate(cdsTranH.getFastDate("TBDate_"));// 日期
                    arData.setDiffAmount(cdsTranH.getDouble("Amount_") * -1);// 发生额
                    // 账单金额只记入剩余账单为0的金额
                    if (cdsTranH.getDouble("RemainAmount_") == 0) {
                        arData.setBillAmount(cdsTranH.getDouble("Amount_"));// 已转账单金额
                        arData.setBackCrCpAmount(cdsTranH.getDouble("Amount_") * -1);
                    }
                    arData.setCurrency(cdsTranH.getString("Currency_"));// 币别
                    // 客户类型账簿
                    BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                    // Category comes from the cached customer; a blank value is reloaded from the
                    // customer entity, and a missing customer throws.
                    String objType = cl.get(cdsTranH.getString("ObjCode_"))
                            .orElseThrow(() -> new CusNotFindException(cdsTranH.getString("ObjCode_"))).getObjType_();
                    if (objType == null || "".equals(objType)) {
                        objType = getCusObjType(cdsTranH.getString("ObjCode_"));
                    }
                    // One category posting per level: the code is cut by 4 characters until
                    // shorter than 8; for example, a 16-character code posts at lengths 16, 12 and
                    // 8.
                    while (objType.length() >= 8) {
                        ObjTypeAmountData data2 = um.add(new ObjTypeAmountData());
                        // 客户类型
                        data2.setObjType(objType);
                        // 币别(本币)
                        data2.setCurrency(cdsTranH.getString("Currency_"));
                        // 发生日期
                        data2.setDate(cdsTranH.getFastDate("TBDate_"));
                        // 原币金额
                        data2.setDiffAmount(cdsTranH.getDouble("Amount_") * -1);
                        // 账单金额
                        if (cdsTranH.getDouble("RemainAmount_") == 0) {
                            data2.setBillAmount(cdsTranH.getDouble("Amount_"));
                        }
                        objType = objType.substring(0, objType.length() - 4);
                    }
                }
                // 企业额度账簿
                if (Utils.isEmpty(cdsTranH.getString("BCNo_"))) {
                    // On revoke the credit line gets back the positive OriAmount_ with the
                    // customer limit check on; UpdateStatus1 posts the negative with the check
                    // off.
                    um.addBook(new CreditLineBook().setCheckCusAllowAmount(true));
                    // 企业额度账簿
                    CreditLineData clData = um.add(new CreditLineData());
                    clData.setCusCode(cdsTranH.getString("ObjCode_"));// 客户编号
                    clData.setDate(cdsTranH.getDatetime("TBDate_"));// 日期
                    clData.setAmount(creditAmount);
                }
            } else {
                // For vouchers with Offset_ false the credit line is restored only when the
                // CusCreditLiit option is on, and only without a BCNo_.
                var isMargin = CusCreditLiit.getAttachedValue(this);
                // 未冲账时按设置更新企业额度
                if (isMargin && Utils.isEmpty(cdsTranH.getString("BCNo_"))) {
                    um.addBook(new CreditLineBook().setCheckCusAllowAmount(true));
                    // 企业额度账簿
                    CreditLineData clData = um.add(new CreditLineData());
                    clData.setCusCode(cdsTranH.getString("ObjCode_"));// 客户编号
                    clData.setDate(cdsTranH.getDatetime("TBDate_"));// 日期
                    clData.setAmount(creditAmount);
                }
            }
            // All queued book changes are posted here, inside the transaction.
            um.execute();

            // 如果已关联费用单，则同步作废
            String fyNo = cdsTranH.getString("ManageNo_");
            // A ManageNo_ starting with FY is the fee bill created when the voucher became
            // effective; it is revoked, then voided, and the link is cleared.
            if (!"".equals(fyNo) && fyNo.startsWith(TBType.FY.name())) {
                var app = Application.getBean(this, TAppTranFY.class);
                app.dataIn().head().setValue("TBNo_", fyNo);
                app.dataIn().head().setValue("Status_", TBStatusEnum.未生效);
                if (!app.update_status()) {
                    throw new DataValidateException(Lang.as("费用单撤销失败！"));
                }

                app.dataIn().head().setValue("Status_", TBStatusEnum.已作废);
                if (!app.update_status()) {
                    throw new DataValidateException(Lang.as("费用单作废失败！"));
                }

                cdsTranH.edit();
                cdsTranH.setValue("ManageNo_", "");
                cdsTranH.post();
            }

            // One-year history entry with the user name and number.
            String tempStr = String.format(Lang.as("%s 撤消了已生效的收款单 %s"), this.getSession().getUserName(), tbNo);
            HistoryLevel.Year1.append(this, tempStr);

            // 同步至ERP
            SyncERP sync = new SyncERP(this);
            // ERP payload is the head, the bank account from the bank master and the detail rows;
            // Index_ 1 is set on this service's input head.
            DataSet dsErp = new DataSet();
            dsErp.head().copyValues(cdsTranH.current());
            // 银行账号
            String bankAccount = this.getBankAccount(cdsTranH.getString("BankName_"));
            dsErp.head().setValue("BankAccount_", bankAccount);
            dsErp.appendDataSet(cdsTranB);
            this.dataIn().head().setValue("Index_", 1); // 标记从生效回撤过来的
            sync.upload(this.dataIn(), "TranAR", dsErp);

            // 有剩余金额时缓存客户应收余额
            if (cdsTranH.getDouble("RemainAmount_") != 0) {
                // When part of the receipt is still unoffset, the customer's current-month AR
                // closing plus Amount_ is cached for 180 seconds under corp-customer-number; for
                // example, closing 2000 plus 500 caches "2500".
                double billAmount = cdsTranH.getDouble("Amount_");
                MysqlQuery cdsAmount = new MysqlQuery(this);
                cdsAmount.add(
                        "select EndAmount_ from %s where CorpNo_='%s' and ObjCode_='%s' and YM_=%s and TB_='AR'",
                        "ARAPamount", this.getCorpNo(), cdsTranH.getString("ObjCode_"),
                        new Datetime().getYearMonth());
                cdsAmount.open();
                double endAmount = 0;
                if (cdsAmount.eof()) {
                    endAmount = billAmount;
                } else {
                    endAmount = cdsAmount.getDouble("EndAmount_") + billAmount;
                }
                Redis.setValue(String.join("-", this.getCorpNo(), cdsTranH.getString("ObjCode_"), tbNo),
                        Utils.formatFloat("#.##", endAmount), 60 * 3);
            }
            // 回收消费券
            if (cdsTranH.getBoolean("OffsetStatus_")) {
                // The wallet plugin is called only when the voucher now carries OffsetStatus_,
                // including when it was set just above.
                Optional<Plugin_SvrTranARAPFP_CusinfoWallet> pluginsOneWallet = PluginFactory.getPlugin(this,
                        Plugin_SvrTranARAPFP_CusinfoWallet.class);
                if (pluginsOneWallet.isPresent()) {
                    pluginsOneWallet.get().updateCusinfoWalletAdd(this, cdsTranH.current(),
                            cdsTranB); // 回收已发放的消费券
                }
            }

            // Book, statement and voucher changes are committed together here.
            tx.commit();

            // 通过队列回收已发放的消费券
            if (pluginsOne.isPresent() && pluginsOne.get().check(this, cdsTranH, cdsTranB)) {
                // Queued coupon recovery runs after commit and only when the plugin's check
                // accepts the voucher.
                pluginsOne.get().updateStatus_ActualQueue(this, cdsTranH.getString("ObjCode_"), tbNo,
                        TBStatusEnum.未生效); // 回收已发放的消费券
            }

            // Reads as (OffsetStatus_ and manual) or historical carry-forward. The cancellation
            // request is stored in the output head so it can be sent after the transaction ends.
            if (cdsTranH.getBoolean("OffsetStatus_") && isManual || createBillEnum == CreateBillEnum.历史结转) { // 撤销应收对账单
                // OffsetStatus_-手动冲账
                DataRow headOut = this.dataOut().head();
                headOut.setValue("CorpNo_", this.getCorpNo());
                headOut.setValue("TBNo_", billNo);
                headOut.setValue("SrcNo_", tbNo);
                headOut.setValue("createType", createBillEnum);
                headOut.setValue("isAsync", isAsync); // 异步撤销对账单
                headOut.setValue("isManual", isManual);
                headOut.setValue("createType", createBillEnum);
                // For two specific corps, a voucher with an order number always uses the
                // asynchronous path.
                if (("181013".equals(this.getCorpNo()) || "201002".equals(this.getCorpNo()))
                        && !Utils.isEmpty(cdsTranH.getString("ODNo_")))
                    headOut.setValue("isAsync", true); // 特殊客户
                headOut.setValue("CusCode_", cdsTranH.getString("ObjCode_"));
                // Amount_ is the negated bank amount, which is 0 for the collection account.
                headOut.setValue("Amount_", amount * -1);
                headOut.setValue("TB_", cdsTranH.getString("TB_"));
            }
        }

        // Runs after the transaction and reads back what was stored in the output head; when the
        // block above did not run, isManual is false and the condition is evaluated again.
        DataRow headOut = this.dataOut().head();
        boolean isManual = headOut.getBoolean("isManual");
        CreateBillEnum createBillEnum = headOut.getEnum("createType", CreateBillEnum.class);
        if (cdsTranH.getBoolean("OffsetStatus_") && isManual || createBillEnum == CreateBillEnum.历史结转) { // 撤销应收对账单
            // Three routes: asynchronous via ArTools with the void operation, the CR cancel queue
            // for ordinary bills, and the history queue for carried-forward bills.
            if(headOut.getBoolean("isAsync")){
                // 生成账单业务体
                ArTools.syncCRCP_应收(this, QueueOperateEnum.作废, headOut);  // 异步撤销对账单
            }else if(createBillEnum != CreateBillEnum.历史结转){
                SpringBean.get(QueueCancelCR.class).append(this, headOut); // 使用队列撤销对账单
            }else{
                SpringBean.get(QueueCancelHistoryCR.class).append(this, headOut); // 使用队列撤销历史结转对账单
            }
        }
        return true;
    }

    private void withdraw(MysqlQuery cdsTranB, boolean isCustomer) {
        // Each detail Subject_ is taken as an effective RB bill number; the online order linked
        // through the bill's ManageNo_ gets IsPay_ reset to false.
        if (isCustomer) {
            while (cdsTranB.fetch()) {
                MysqlQuery cdsTmp = new MysqlQuery(this);
                cdsTmp.add("select oc.UID_,oc.TBNo_ as tranOCNo,oc.IsPay_,rb.OriAmount_,rb.TBNo_ from %s oc",
                        "TranOCH");
                cdsTmp.add("inner join %s rb on oc.CorpNo_=rb.CorpNo_ and oc.TBNo_=rb.ManageNo_", "APDeptH");
                cdsTmp.add("where oc.CorpNo_='%s' and rb.TBNo_='%s'", this.getCorpNo(), cdsTranB.getString("Subject_"));
                cdsTmp.add("and rb.Status_=%s and rb.TB_='RB'", TBStatusEnum.已生效.ordinal());
                cdsTmp.open();
                if (!cdsTmp.eof()) {
                    cdsTmp.edit();
                    cdsTmp.setValue("IsPay_", false);
                    cdsTmp.post();
                }
            }
        }
    }

    // 取客户类型
    private String getCusObjType(String cusCode) throws CusNotFindException {
        // Throws CusNotFindException when the customer row does not exist.
        EntityOne<CusInfoEntity> op = EntityOne.open(this, CusInfoEntity.class, cusCode)
                .isEmptyThrow(() -> new CusNotFindException(cusCode));
        return op.get().getObjType_();
    }

    // 收款单生效
    private boolean UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        // Makes a voucher effective inside one transaction. A workflow check that fails commits a
        // sent-for-approval status and returns early, which skips every step after it, including
        // the post-commit plugin and statement creation.
        try (Transaction tx = new Transaction(this)) {
            // Right after loading, a voucher dated in a later month than the current one is
            // refused; any day of the current month or earlier passes.
            OpenTranDetail(cdsTranH, cdsTranB, tbNo);

            // 单据日期大于当月不允许生效
            if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof()))
                throw new DataValidateException(
                        String.format(Lang.as("单据日期 %s 大于当月，不允许生效"), cdsTranH.getFastDate("TBDate_")));

            boolean isAsync = dataIn().head().getBoolean("isAsync");
            ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
            // A voucher still being transferred cannot be made effective unless the call is
            // asynchronous.
            DataValidateException.stopRun(Lang.as("任务还在执行中，不允许生效！"), billTypeEnum == ToBillTypeEnum.抛转中  && !isAsync);

            // Already effective or already Final_ vouchers are refused.
            DataValidateException.stopRun(Lang.as("不可以重复确认单据！"),
                    cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效
                            || cdsTranH.getBoolean("Final_"));

            // 激活工作流
            final boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(this, DataRow.of("tb", TBType.AR.name())).getHeadOutElseThrow()
                    .getBoolean("WorkFlowEnabled_");

            // 从ERP同步，不需要送签
            if (workFlowEnabled && !dataIn().head().hasValue("SyncERPToVine")) {
                // 工作流检查未通过时，单据改为已送签
                String flowClass = TbUtils.getFlowClass(this, TBType.AR);
                // The flow class name comes from the AR type options; a false check means the
                // voucher needs approval, and it is set to 已送签 instead of effective.
                WorkflowImpl obj = (WorkflowImpl) Application.getBean(this, flowClass);
                if (!obj.check(cdsTranH.current())) {
                    cdsTranH.edit();
                    cdsTranH.setValue("Status_", TBStatusEnum.已送签);
                    cdsTranH.setValue("UpdateUser_", this.getUserCode());
                    cdsTranH.setValue("UpdateDate_", new Datetime());
                    cdsTranH.post();

                    // WorkFlow_ tells the caller the voucher went for approval, not effective.
                    dataOut().head().setValue("WorkFlow_", true);
                    tx.commit();
                    return true;
                }
            }
            // 检查当前用户是否有权限生效
            var ps = new PassportRecord(this, "acc.ar.manage");
            // Permission is checked only after the workflow branch, so vouchers sent for approval
            // need no effective permission.
            DataValidateException.stopRun(Lang.as("您没有收款单生效权限，不允许生效！"), !ps.isFinish() && !isAsync);

            // 标记网单已付款
            boolean isCustomer = CusMenus.isOrderMenu(this, "FrmMonitorOC");
            // With the FrmMonitorOC menu, linked online orders are marked paid, and an order
            // already paid stops the call.
            effective(cdsTranB, isCustomer);

            // 检查是否仅限制补登记当天的登记单据
            if (DisableRegNotTodayAPAR.isOn(this)
                    && cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Day, new FastDate()) != 0 && !isAsync) {
                // With DisableRegNotTodayAPAR on, a voucher not dated today is refused unless the
                // call is asynchronous.
                throw new DataValidateException(Lang.as("您不允许补登记非当天的登记收款单据！"));
            }
            // 检查账套是否已关账
            TAppACLockedSet.checkFinancialColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

            // Groups the SrcNo_ of rows that have both a statement number and a source, keyed by
            // statement number, for the state check.
            Map<String, List<String>> map = cdsTranB.records().stream()
                    .filter(t -> Utils.isNotEmpty(t.getString("CRNo_")) && Utils.isNotEmpty(t.getString("SrcNo_")))
                    .collect(Collectors.groupingBy(t -> t.getString("CRNo_"),
                            Collectors.mapping(t -> t.getString("SrcNo_"), Collectors.toList())));
            FinanceTools.checkCRBillState(this, map); // 检查对账单状态是否正确

            /** 更新账簿金额区间 **/
            UpdateManager um = new UpdateManager(this);
            // Book month is taken from the voucher date as it is before the optional date change
            // further down.
            um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());

            um.addBook(new BankBook());
            um.addBook(new ARAmountBook());
            um.addBook(new ASAmountBook());
            um.addBook(new VipAmountBook());
            um.addBook(new ObjTypeAmountBook());

            /** 记录余额变化 **/
            double creditAmount = cdsTranH.getDouble("OriAmount_");
            double totalBill = 0D;
            // Rows with a non-zero HandlingFee_ are gathered here to build the FY fee bill after
            // posting.
            DataSet dataSet = new DataSet();
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                if (cdsTranB.getDouble("HandlingFee_") != 0) {
                    dataSet.append();
                    dataSet.copyRecord(cdsTranB.current(), "ODNo_", "HandlingFee_", "Subject_");
                }
                // 总冲账金额加上本次已冲账金额
                if (!Utils.isEmpty(cdsTranB.getString("CRNo_"))) {
                    // Each linked statement line is marked offset by this voucher and date.
                    updateCR(cdsTranB.getString("CRNo_"), cdsTranB.getInt("CRIt_"), TBStatusEnum.已生效,
                            tbNo, cdsTranB.getString("SrcNo_"), cdsTranB.getDouble("BillAmount_"),
                            cdsTranH.getFastDate("TBDate_"));
                }
                // totalBill adds BillAmount_ of every row, including rows with no statement
                // number.
                totalBill += cdsTranB.getDouble("BillAmount_");
            }

            // 冲账金额不能大于收款金额
            if (cdsTranH.getDouble("Amount_") > 0 && Utils.roundTo(totalBill, -2) > Utils.roundTo(cdsTranH.getDouble("Amount_"), -2)) {
                // Checked only for positive receipts, comparing values rounded to 2 decimals; for
                // example, Amount_ 1000 with offsets 600 and 450 totals 1050 and is refused.
                throw new DataValidateException(Lang.as("冲账金额不允许大于收款金额"));
            }

            cdsTranH.edit();
            cdsTranH.setValue("Status_", TBStatusEnum.已生效);
            // 现金流量项目为空时自动带出
            if ("".equals(cdsTranH.getString("CashCode_"))) {
                // An empty cash-flow item is filled with the first code returned for collect
                // branch 0; with no result it stays empty.
                var svr = FinanceServices.SvrCashFlow.collectBranch.callLocal(this, DataRow.of("CollectBranch_", 0));
                DataSet dataOut = svr.dataOut();
                if (!dataOut.eof()) {
                    cdsTranH.setValue("CashCode_", dataOut.getString("Code_"));
                }
            }

            cdsTranH.setValue("Final_", true);
            cdsTranH.setValue("SyncStatus_", 0); // 标记为未同步生效状态
            // RemainAmount_ is the unoffset part, rounded to 2 decimals; for example, 1000 minus
            // 600 gives 400.
            cdsTranH.setValue("RemainAmount_", Utils.roundTo(cdsTranH.getDouble("Amount_") - totalBill, -2));

            // With this option the voucher date becomes today; the book month set on the
            // UpdateManager above keeps the earlier date.
            if ((UpdateTBDateToEffectiveDate.isOn(this))) {
                cdsTranH.setValue("TBDate_", new FastDate()); // 修改单据日期为生效日期
            }

            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            // Any non-zero offset total sets OffsetStatus_, and OffsetStatus_ in turn forces
            // Offset_ true.
            if (totalBill != 0) {
                cdsTranH.setValue("OffsetStatus_", true);
            }
            if (cdsTranH.getBoolean("OffsetStatus_") && !cdsTranH.getBoolean("Offset_")) { // 冲账单生效时回写原收款单状态
                cdsTranH.setValue("Offset_", true);
            }
            // Only synchronous calls clear BillNo_ and reset ToBill_ to waiting.
            if (!isAsync) {
                cdsTranH.setValue("BillNo_", "");
                cdsTranH.setValue("ToBill_", ToBillTypeEnum.待抛转);
            }

            cdsTranH.post(); // 应收计算余额时会重新读取该数据

            // 银行帐账簿
            BankData data = um.add(new BankData());
            // The bank entry uses the possibly updated TBDate_.
            data.setDate(cdsTranH.getDatetime("TBDate_"));// 日期
            data.setBankCode(cdsTranH.getString("BankName_"));// 帐号
            data.setEndExRate(cdsTranH.getDouble("ExRate_"));// 汇率

            double amount = cdsTranH.getDouble("Amount_");
            double oAmount = cdsTranH.getDouble("OriAmount_");
            // Same collection-account rule as revoke. Here a positive Amount_ 1000 posts InAmount
            // 1000 and LocalEndAmount 1000, and a negative -200 posts OutAmount 200 and
            // LocalEndAmount -OriAmount_.
            if ("代收账户".equals(cdsTranH.getString("BankName_"))) {
                amount = 0;
            }
            if (amount > 0) {
                data.setInAmount(amount);// 进帐
                data.setLocalEndAmount(oAmount);// 本币余额
            } else {
                data.setOutAmount(amount * -1);// 出帐
                data.setLocalEndAmount(oAmount * -1);// 本币余额
            }

            // 如果已冲销则更新应收账簿资料
            if (cdsTranH.getBoolean("Offset_")) {
                // Receivable books are posted only for vouchers with Offset_ true: stored-value
                // receipts (IsBE_) go to the member book, others to the AR book plus one category
                // posting per code level.
                if (cdsTranH.getBoolean("IsBE_")) {
                    // 储值卡
                    VipAmountData arData = um.add(new VipAmountData());
                    arData.setCusCode(cdsTranH.getString("ObjCode_"));// 客户编号
                    // 会员卡号
                    arData.setCardNo(cdsTranH.getString("CardNo_"));
                    arData.setCurrency(cdsTranH.getString("Currency_"));
                    arData.setDate(cdsTranH.getFastDate("TBDate_"));// 日期
                    arData.setDiffAmount(cdsTranH.getDouble("Amount_"));// 发生额
                    if (cdsTranH.getDouble("RemainAmount_") == 0) {
                        arData.setBillAmount(cdsTranH.getDouble("Amount_") * -1);
                    }
                } else {
                    // 普通收款单
                    ARAmountData arData = um.add(new ARAmountData());
                    arData.setCusCode(cdsTranH.getString("ObjCode_"));// 客户编号
                    arData.setDate(cdsTranH.getFastDate("TBDate_"));// 日期
                    arData.setDiffAmount(cdsTranH.getDouble("Amount_"));// 发生额
                    // When fully offset (RemainAmount_ 0), the negative Amount_ is recorded as
                    // billed and the positive Amount_ as back credit.
                    if (cdsTranH.getDouble("RemainAmount_") == 0) {
                        arData.setBackCrCpAmount(cdsTranH.getDouble("Amount_"));
                        arData.setBillAmount(cdsTranH.getDouble("Amount_") * -1);// 已转账单金额
                    }
                    arData.setCurrency(cdsTranH.getString("Currency_"));// 币别
                    // 客户类型账簿
                    BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                    String objType = cl.get(cdsTranH.getString("ObjCode_"))
                            .orElseThrow(() -> new CusNotFindException(cdsTranH.getString("ObjCode_"))).getObjType_();
                    if (objType == null || "".equals(objType)) {
                        objType = getCusObjType(cdsTranH.getString("ObjCode_"));
                    }
                    // Same 4-character trimming of the category code as in revoke, with the signs
                    // reversed.
                    while (objType.length() >= 8) {
                        ObjTypeAmountData data2 = um.add(new ObjTypeAmountData());
                        // 客户类型
                        data2.setObjType(objType);
                        // 币别(本币)
                        data2.setCurrency(cdsTranH.getString("Currency_"));
                        // 发生日期
                        data2.setDate(cdsTranH.getFastDate("TBDate_"));
                        // 原币金额
                        data2.setDiffAmount(cdsTranH.getDouble("Amount_"));
                        // 账单金额
                        if (cdsTranH.getDouble("RemainAmount_") == 0) {
                            data2.setBillAmount(cdsTranH.getDouble("Amount_") * -1);
                        }
                        objType = objType.substring(0, objType.length() - 4);
                    }
                }
                // 企业额度账簿
                if (Utils.isEmpty(cdsTranH.getString("BCNo_"))) {
                    // The credit line drops by OriAmount_ with the customer limit check off; for
                    // example, OriAmount_ 500 posts -500.
                    um.addBook(new CreditLineBook().setCheckCusAllowAmount(false));
                    // 企业额度账簿
                    CreditLineData clData = um.add(new CreditLineData());
                    clData.setCusCode(cdsTranH.getString("ObjCode_"));// 客户编号
                    clData.setDate(cdsTranH.getDatetime("TBDate_"));// 日期
                    clData.setAmount(creditAmount * -1);
                }
            } else {
                // 未冲账时按设置更新企业额度
                if (CusCreditLiit.getAttachedValue(this) && Utils.isEmpty(cdsTranH.getString("BCNo_"))) {
                    // For vouchers with Offset_ false the credit line changes only when the
                    // CusCreditLiit option is on.
                    um.addBook(new CreditLineBook().setCheckCusAllowAmount(false));
                    // 企业额度账簿
                    CreditLineData clData = um.add(new CreditLineData());
                    clData.setCusCode(cdsTranH.getString("ObjCode_"));// 客户编号
                    clData.setDate(cdsTranH.getDatetime("TBDate_"));// 日期
                    clData.setAmount(creditAmount * -1);
                }
            }
            // Posts all queued book changes inside the transaction.
            um.execute();

            // 自动生成费用单
            if (!dataSet.eof()) {
                // A non-empty fee set needs the default bank-fee department; without it the call
                // stops before any fee bill is created.
                var deptCode = Application.getBean(BMDefaultDeptCode.class).getValue(this);
                if ("".equals(deptCode)) {
                    throw new DataValidateException(Lang.as("默认银行费用部门代码为空，无法生成费用单！"));
                }

                // One fee line per fee row, each with OriAmount_ equal to that row's fee, and the
                // head total as their sum; for example, fees 5 and 3 give two lines totalling 8.
                var app = Application.getBean(this, TAppTranFY.class);
                DataRow headIn = app.dataIn().head();
                DataSet dataIn = app.dataIn();
                headIn.setValue("TB_", TBType.FY.name());
                headIn.setValue("TBDate_", cdsTranH.getDatetime("TBDate_"));
                headIn.setValue("BankName_", cdsTranH.getString("BankName_"));
                headIn.setValue("DeptCode_", deptCode);
                headIn.setValue("Status_", 0); // 状态(0未生效)
                headIn.setValue("Currency_", "CNY"); // 帐套币别
                headIn.setValue("ExRate_", 1); // 汇率
                headIn.setValue("DueDate_", cdsTranH.getDatetime("TBDate_")); // 到期日
                headIn.setValue("Remark_", "");
                headIn.setValue("AccCode_", "");
                headIn.setValue("Final_", false);
                headIn.setValue("SalesCode_", this.getUserCode()); // 业务员
                headIn.setValue("ManageNo_", tbNo); // 管理号写来源收款单号
                double oriAmount = 0;
                while (dataSet.fetch()) {
                    dataIn.append();
                    dataIn.copyRecord(dataSet.current(), "ODNo_", "Subject_");
                    dataIn.setValue("OriAmount_", dataSet.getDouble("HandlingFee_"));
                    dataIn.setValue("Final_", false);
                    dataIn.setValue("BankFee_", false);
                    oriAmount += dataIn.getDouble("OriAmount_");
                }
                headIn.setValue("OriAmount_", oriAmount);
                if (!app.append()) {
                    throw new DataValidateException(Lang.as("生成费用单失败，请核查！"));
                }

                // The new fee bill is made effective at once, and its number is written into the
                // voucher's ManageNo_, where UpdateStatus0 finds it.
                String fyNo = app.dataOut().head().getString("TBNo_");
                // 自动生效
                app.dataIn().head().setValue("Status_", TBStatusEnum.已生效);
                app.dataIn().head().setValue("TBNo_", fyNo);
                if (!app.update_status()) {
                    throw new DataValidateException(Lang.as("生成费用单失败，请核查！"));
                }
                // 收款单管理号写入费用单号
                cdsTranH.edit();
                cdsTranH.setValue("ManageNo_", fyNo);
                cdsTranH.post();
            }

            // 更新账簿锁定状态
            TAppACLockedSet.UpdateLockStatus(this, cdsTranH.getFastDate("TBDate_").getYearMonth(), true);

            // One-year history entry, then a message to the customer's salespeople.
            String tempStr = String.format(Lang.as("%s 确认了草稿状态的收款单 %s"), this.getSession().getUserName(), tbNo);
            HistoryLevel.Year1.append(this, tempStr);

            // 通知客户业务员
            sendToSalesCode(cdsTranH);

            // 同步至ERP
            SyncERP sync = new SyncERP(this);
            // Same ERP payload as revoke; Index_ 1 again marks the upload.
            DataSet dsErp = new DataSet();
            dsErp.head().copyValues(cdsTranH.current());
            // 银行账号
            String bankAccount = this.getBankAccount(cdsTranH.getString("BankName_"));
            dsErp.head().setValue("BankAccount_", bankAccount);
            dsErp.appendDataSet(cdsTranB);
            this.dataIn().head().setValue("Index_", 1); // 标记为从草稿生效过来的
            sync.upload(this.dataIn(), "TranAR", dsErp);

            // 有剩余金额时缓存客户应收余额
            if (cdsTranH.getDouble("RemainAmount_") != 0) {
                // The cached customer balance subtracts this voucher; for example, closing 2000
                // with Amount_ 500 caches "1500" for 180 seconds.
                double billAmount = cdsTranH.getDouble("Amount_") * -1;
                MysqlQuery cdsAmount = new MysqlQuery(this);
                cdsAmount.add(
                        "select EndAmount_ from %s where CorpNo_='%s' and ObjCode_='%s' and YM_=%s and TB_='AR'",
                        "ARAPamount", this.getCorpNo(), cdsTranH.getString("ObjCode_"),
                        new Datetime().getYearMonth());
                cdsAmount.open();
                double endAmount = 0;
                if (cdsAmount.eof()) {
                    endAmount = billAmount;
                } else {
                    endAmount = cdsAmount.getDouble("EndAmount_") + billAmount;
                }
                Redis.setValue(String.join("-", this.getCorpNo(), cdsTranH.getString("ObjCode_"), tbNo),
                        Utils.formatFloat("#.##", endAmount), 60 * 3);
            }
            // 回扣消费券
            if (cdsTranH.getBoolean("OffsetStatus_")) {
                // Wallet update when OffsetStatus_ is now set.
                Optional<Plugin_SvrTranARAPFP_CusinfoWallet> pluginsOneWallet = PluginFactory.getPlugin(this,
                        Plugin_SvrTranARAPFP_CusinfoWallet.class);
                if (pluginsOneWallet.isPresent()) {
                    pluginsOneWallet.get().updateCusinfoWalletAdd(this, cdsTranH.current(),
                            cdsTranB);
                }
            }

            // Everything above commits together; the steps below run after the transaction ends.
            tx.commit();
        }

        // 判断单据消费券是否发放过
        Optional<Plugin_TAppTranAR_Actual> pluginsOne = PluginFactory.getPlugin(this,
                Plugin_TAppTranAR_Actual.class);

        // Queued coupon issue runs only when the plugin accepts the voucher, using the values held
        // in the loaded queries.
        if (pluginsOne.isPresent() && pluginsOne.get().check(this, cdsTranH, cdsTranB)) {
            pluginsOne.get().updateStatus_ActualQueue(this, cdsTranH.getString("ObjCode_"), tbNo, TBStatusEnum.已生效); // 发放消费券
        }

        // 已冲账时生成应收对账单
        if (cdsTranH.getBoolean("OffsetStatus_")) {
            // With OffsetStatus_ set, a statement-creation request is built from the voucher head
            // plus CRNo_ and CreateType_ from the input.
            DataRow headOut = this.dataOut().head();
            headOut.setValue("CorpNo_", this.getCorpNo());
            headOut.copyValues(cdsTranH.current(), "TBNo_", "TBDate_", "TB_");
            DataRow headIn = this.dataIn().head();
            headOut.copyValues(headIn, "CRNo_", "CreateType_");
            headOut.setValue("CusCode_", cdsTranH.getString("ObjCode_"));
            headOut.setValue("isAsync", headIn.getBoolean("isAsync")); // 异步生成对账单
            // With HasFreeAmount, show_time_ is set 10 seconds ahead of now.
            if (dataIn().head().getBoolean("HasFreeAmount"))
                headOut.setValue("show_time_", new Datetime().inc(Datetime.DateType.Second, 10));
            // Same two corps as in revoke always use the asynchronous path when the voucher has an
            // order number.
            if (("181013".equals(this.getCorpNo()) || "201002".equals(this.getCorpNo()))
                    && !Utils.isEmpty(cdsTranH.getString("ODNo_")))
                headOut.setValue("isAsync", true); // 特殊客户
            // 生成账单业务体
            if (headOut.getBoolean("isAsync")) {
                // Asynchronous requests go through ArTools with the create operation; others go to
                // the CR create queue.
                ArTools.syncCRCP_应收(this, QueueOperateEnum.创建,  headOut);  // 异步生成对账单
            } else {
                SpringBean.get(QueueCreateCR.class).append(this, headOut); // 使用队列生成对账单
            }
        }

        return true;
    }

    /**
     * Updates one statement line for this voucher and recomputes the statement head's BillAmount_
     * from all its lines. The billAmount argument is not read.
     */
    private void updateCR(String tbNo, int it, TBStatusEnum status, String arNo, String srcNo,
            double billAmount, Datetime tbDate) throws DataException {
        // Loads every line of the statement, because the head total below sums them all.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "crbillb");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        ds.open();

        String srcTb = "";

        // A statement with no lines throws before anything changes.
        if (ds.eof()) {
            throw new WorkingException(String.format(Lang.as("应收对账单 %s 不存在"), tbNo));
        }

        // If the line number is absent, no line changes and srcTb stays empty, but the head total
        // is still recomputed.
        if (ds.locate("It_", it)) {
            srcTb = ds.getString("SrcTB_");
            ds.edit();
            // Making effective sets the line's BillAmount_ to its full Amount_, that is fully
            // offset.
            if (status == TBStatusEnum.已生效) {
                // 账单金额等于收款单的金额
                ds.setValue("BillAmount_", ds.getDouble("Amount_"));
            } else {
                // 来源单别为收款单，金额恢复为剩余金额减收款金额
                if (TBType.AR.name().equals(srcTb)) {
                    MysqlQuery dsAR = new MysqlQuery(this);
                    dsAR.add("select RemainAmount_,Amount_ from %s", "ARCashH");
                    dsAR.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), srcNo);
                    dsAR.open();
                    // For a line whose source is a receipt, BillAmount_ becomes that receipt's
                    // RemainAmount_ minus Amount_, rounded to 4 decimals; for example, 300 minus
                    // 1000 gives -700. Other sources go back to 0.
                    ds.setValue("BillAmount_",
                            Utils.roundTo(dsAR.getDouble("RemainAmount_") - dsAR.getDouble("Amount_"), -4));
                } else { // 其它来源单别，金额恢复到0
                    ds.setValue("BillAmount_", 0);
                }
            }
            // Offset status and receipt number on the line follow the requested status; revoke
            // passes an empty number.
            ds.setValue("ARStatus_",
                    status == TBStatusEnum.已生效 ? CRBillBEntity.ARStatusEnum.已冲账 : CRBillBEntity.ARStatusEnum.待冲账);
            ds.setValue("ARNo_", arNo);
            ds.post();
        }

        // Sum of BillAmount_ over all loaded lines, including the one just edited.
        double totalBillAmount = ds.records().stream().mapToDouble(item -> item.getDouble("BillAmount_")).sum();

        ds.clear();
        ds.add("select * from %s", "crbillh");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        ds.open();
        if (ds.eof()) {
            throw new WorkingException(String.format(Lang.as("应收对账单 %s 不存在"), tbNo));
        }

        ds.edit();
        ds.setValue("BillAmount_", totalBillAmount);
        ds.post();

        // Lines sourced from TC also update the advance voucher, with the receipt number and date
        // included only when making effective; a failed call throws.
        if (srcTb.equals(TBType.TC.name())) {
            DataRow headIn = DataRow.of("CRNo_", tbNo, "CRIt_", it, "status", status, "SrcNo_", srcNo);
            if (status == TBStatusEnum.已生效) {
                // 对账单作业预收冲账时修改预收单状态
                headIn.setValue("ARNo_", arNo);
                headIn.setValue("ARDate_", tbDate);
            }
            FplServices.SvrTranAdvance.advanceRollback.callLocal(this, headIn).isOkElseThrow();
        }
    }

    private void effective(MysqlQuery cdsTranB, boolean isCustomer) throws DataValidateException {
        // Mirror of withdraw: each Subject_ is read as an effective RB bill, and its online order
        // is marked paid.
        if (isCustomer) {
            while (cdsTranB.fetch()) {
                MysqlQuery cdsTmp = new MysqlQuery(this);
                cdsTmp.add("select oc.UID_,oc.TBNo_,oc.IsPay_ from %s oc", "TranOCH");
                cdsTmp.add("inner join %s rb on oc.CorpNo_=rb.CorpNo_ and oc.TBNo_=rb.ManageNo_", "APDeptH");
                cdsTmp.add("where oc.CorpNo_='%s' and rb.TBNo_='%s'", this.getCorpNo(), cdsTranB.getString("Subject_"));
                cdsTmp.add("and rb.Status_=%s and rb.TB_='RB'", TBStatusEnum.已生效.ordinal());
                cdsTmp.open();
                if (!cdsTmp.eof()) {
                    // An order that is already paid stops the effective step.
                    DataValidateException.stopRun(
                            String.format(Lang.as("网单%s已经付款了！"), cdsTmp.getString("TBNo_")), cdsTmp.getBoolean("IsPay_"));
                    cdsTmp.edit();
                    cdsTmp.setValue("IsPay_", true);
                    cdsTmp.post();
                }
            }
        }
    }

    private void sendToSalesCode(MysqlQuery cdsTranH) {
        // 通知客户的业务员
        boolean isBE = cdsTranH.getBoolean("IsBE_"); // 是否为储值卡
        // Stored-value receipts send no messages.
        if (!isBE) {
            String cusCode = cdsTranH.getString("ObjCode_");
            MysqlQuery cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select SalesCode_ from %s", "CusSales");
            // Only salesperson links with Source_ 0 are used, in Level_ order; without any links
            // no message is sent.
            cdsTmp.add("where CorpNo_='%s' and CusCode_='%s' and Source_=0", this.getCorpNo(), cusCode);
            cdsTmp.add("order by Level_");
            cdsTmp.open();
            if (cdsTmp.eof())
                return;

            // 开始生成讯息
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);

            String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            double amount = cdsTranH.getDouble("OriAmount_");
            String remark = cdsTranH.getString("Remark_");
            remark = "".equals(remark) ? Lang.as("（空）") : remark;
            // For example, customer short name ACME, amount 1200.50 and an empty remark give an
            // amount shown as 1200.5 and the remark placeholder （空）.
            String subject = String.format(Lang.as("【收款单】生效，%s款项%s元，备注：%s"), cusName,
                    Utils.formatFloat("0.##", amount), remark);
            cdsTmp.first();
            while (cdsTmp.fetch()) {
                String userCode = cdsTmp.getString("SalesCode_");
                // Rows with an empty user code are skipped; each other salesperson gets one
                // message.
                if (Utils.isEmpty(userCode))
                    continue;
                MessageQueue queue = new MessageQueue(userCode);
                queue.setCorpNo(this.getCorpNo());
                queue.setSubject(subject);
                queue.send(this);
            }
        }
    }

    /**
     * Voids a draft voucher; only the head status changes and no book or statement data is
     * touched.
     */
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo)
            throws TBNoNotFindException, DataValidateException, WorkingException, CusNotFindException {

        try (Transaction tx = new Transaction(this)) {

            boolean isAsync = dataIn().head().getBoolean("isAsync");
            // 检查当前用户是否有权限作废
            var ps = new PassportRecord(this, "acc.ar.manage");
            // Permission is not needed when the call is asynchronous.
            DataValidateException.stopRun(Lang.as("您没有收款单作废权限，不允许作废！"), !ps.isRecycle() && !isAsync);

            OpenTranDetail(cdsTranH, cdsTranB, ATBNo);
            ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
            DataValidateException.stopRun(Lang.as("任务还在执行中，不允许作废！"), billTypeEnum == ToBillTypeEnum.抛转中  && !isAsync);

            if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废) {
                throw new DataValidateException(Lang.as("不可以重复作废单据！"));
            }

            // Final_ vouchers cannot be voided directly; they must be revoked first.
            if (cdsTranH.getBoolean("Final_")) {
                throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
            }

            cdsTranH.edit();
            cdsTranH.setValue("Status_", TBStatusEnum.已作废);
            // Sync status is reset so the void is sent on to the ERP.
            cdsTranH.setValue("SyncStatus_", 0); // 还原同步状态

            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());

            cdsTranH.post();

            String tempStr = String.format(Lang.as("%s 作废了草稿状态的收款单 %s"), this.getSession().getUserName(), ATBNo);
            HistoryLevel.Year1.append(this, tempStr);

            tx.commit();
        }
        return true;
    }

    // 按客户分类汇总科目余额
    private void GetObjTypeAmount(String ObjType) {
        // Sums current-month balances of customers in one category and writes them into whatever
        // dataOut row is current.
        BuildQuery f = new BuildQuery(this);
        f.byField("aa.CorpNo_", this.getCorpNo());
        f.byField("aa.ParentCode_", AccBaseFactory.get(this).ACC_1400_ROOT());
        f.byField("sc.Disable_", false);
        f.byField("aa.YM_", new FastDate().format("yyyyMM"));
        // Utils.pos returning 0 means the code has no asterisk, so one is appended before it is
        // passed to byField.
        if (Utils.pos("*", ObjType) == 0) {
            ObjType = ObjType + "*";
        }
        f.byField("sc.ObjType_", ObjType);
        f.add("select sum(aa.InitAmount_) as InitAmount,sum(aa.DrAmount_) as DrAmount,");
        f.add("sum(aa.CrAmount_) as CrAmount,sum(aa.EndAmount_) as EndAmount");
        f.add("from %s sc ", "cusinfo");
        f.add("inner join %s aa on sc.CorpNo_=aa.CorpNo_ and sc.AccCode_=aa.AccCode_ ", "AC_Amount2");
        MysqlQuery cdsAmount = f.open();
        // Values are written only when the aggregate query returns a row.
        if (!cdsAmount.eof()) {
            this.dataOut().setValue("InitAmount_", cdsAmount.getDouble("InitAmount"));
            this.dataOut().setValue("DrAmount_", cdsAmount.getDouble("DrAmount"));
            this.dataOut().setValue("CrAmount_", cdsAmount.getDouble("CrAmount"));
            this.dataOut().setValue("EndAmount_", cdsAmount.getDouble("EndAmount"));
        }
    }

    /**
     * Ensures both codes are non-empty, the customer exists, and the card belongs to that
     * customer.
     */
    private void validateCusVip(String cusCode, String cardNo) throws DataValidateException {
        // 校验输入
        DataValidateException.stopRun(Lang.as("调用错误，客户代码不允许为空！"), "".equals(cusCode));
        DataValidateException.stopRun(Lang.as("调用错误，会员代码不允许为空！"), "".equals(cardNo));
        // 校验客户是否存在
        MysqlQuery cdsCus = new MysqlQuery(this);
        cdsCus.add("select Code_,SalesMode_ from %s where CorpNo_='%s' and Code_='%s'", "cusinfo", this.getCorpNo(),
                cusCode);
        cdsCus.open();
        DataValidateException.stopRun(Lang.as("客户代码不存在，请检查您的输入或退出系统再试一次！"), cdsCus.eof());

        // 校验当前客户代码与会员卡是否一致
        BuildQuery f = new BuildQuery(this);
        // The card must have this customer as CusCode_; otherwise the save is refused with both
        // codes in the message.
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("CusCode_", cusCode);
        f.byField("Code_", cardNo);
        f.add("select * from %s ", "vipcard");
        DataSet cdsVip = f.open();
        DataValidateException.stopRun(
                String.format(Lang.as("当前客户代码【%s】与会员卡号【%s】不匹配，收款单无法保存！"), cusCode, cardNo),
                cdsVip.eof());
    }

    /**
     * Lists open statement lines for offsetting, ticking Check_ on lines that the given amount
     * covers and removing lines already claimed elsewhere.
     */
    @SuppressWarnings("unchecked")
    public DataSet selectCR(IHandle handle, DataRow headIn) throws DataValidateException {
        // 客户
        String cusCode = headIn.getString("CusCode_");
        // amount is the running budget used to tick lines below.
        double amount = headIn.getDouble("Amount_");
        // TBDate_To is the upper bound for whichever date filter applies below.
        String dueDate = headIn.getFastDate("TBDate_To").getDate();
        // 是否来自预收
        boolean isAdvance = headIn.getBoolean("isAdvance");
        // 是否来自请款审核
        boolean isARApply = headIn.getBoolean("isARApply");
        // 是否来自对账明细
        boolean isCRDetail = headIn.getBoolean("isCRDetail");
        // The customer is required except for the statement-detail view.
        if (!isCRDetail)
            DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), Utils.isEmpty(cusCode));

        MysqlQuery cdsTmp = new MysqlQuery(handle);
        // Amount_ here is the open amount on each line: Amount_ minus BillAmount_.
        cdsTmp.add(
                "select b.TBNo_,b.It_,b.SrcNo_,b.Amount_-b.BillAmount_ as Amount_,b.Subject_,h.TBDate_,h.DueDate_,");
        cdsTmp.add("h.CusCode_,h.Remark_,b.ManageNo_ from %s h", "crbillh");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");

        SqlWhere where = cdsTmp.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("CusCode_")) {
            where.eq("h.CusCode_", headIn.getString("CusCode_"));
        }
        // Date filter priority: a statement date range first, then a due-date range, otherwise due
        // date up to TBDate_To.
        if (headIn.hasValue("TBDate_From")) {
            String dateFrom = headIn.getFastDate("TBDate_From").getDate();
            where.between("h.TBDate_", dateFrom, dueDate);
        } else if (headIn.hasValue("DueDate_From")) {
            String dueDateFrom = headIn.getFastDate("DueDate_From").getDate();
            where.between("h.DueDate_", dueDateFrom, dueDate);
        } else
            where.lte("h.DueDate_", dueDate);
        where.eq("h.Final_", 1);
        // Payment-request review and statement detail show only lines waiting for offset; other
        // callers also see lines already in a payment request.
        if (isARApply || isCRDetail) // 请款审核和对账明细仅显示待冲账
            where.eq("b.ARStatus_", CRBillBEntity.ARStatusEnum.待冲账);
        else
            where.in("b.ARStatus_", List.of(CRBillBEntity.ARStatusEnum.待冲账, CRBillBEntity.ARStatusEnum.已请款));
        if (headIn.hasValue("TBNo_")) {
            String tbNo = headIn.getString("TBNo_");
            // Comma lists are split, empty parts dropped and duplicates removed; for example,
            // "CR1,,CR2,CR1" filters on CR1 and CR2.
            if (tbNo.contains(",")) {
                List<String> tbNos = Arrays.stream(tbNo.split(",")).filter(t -> Utils.isNotEmpty(t)).distinct()
                        .toList();
                if (!Utils.isEmpty(tbNos))
                    where.in("b.TBNo_", tbNos);
            } else
                where.eq("b.TBNo_", tbNo);
        }
        if (headIn.hasValue("SrcNo_")) {
            String srcNo = headIn.getString("SrcNo_");
            if (srcNo.contains(",")) {
                List<String> srcNos = Arrays.stream(srcNo.split(",")).filter(t -> Utils.isNotEmpty(t)).distinct()
                        .toList();
                if (!Utils.isEmpty(srcNos))
                    where.in("b.SrcNo_", srcNos);
            } else
                where.eq("b.SrcNo_", headIn.getString("SrcNo_"));
        }
        // Stored-value receipts keep only lines whose ObjCode_ is the card number.
        if (headIn.getBoolean("IsBE_")) {
            where.eq("b.ObjCode_", headIn.getString("CardNo_"));
        }
        if (isAdvance) { // 预收冲账的对帐单
            where.eq("b.SrcTB_", TBType.TC.name());
        }
        // Search text matches the statement remark or the line's ManageNo_.
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("h.Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All) // 备注
                    .or().like("b.ManageNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All); // 管理号
        }
        where.build();

        // For advance offsets, lines already tied to an advance row that is past pending or final
        // are excluded, limited to advance fpNo when one is given.
        if (isAdvance) { // 排除已冲账的预收账单
            cdsTmp.add("and not exists(select CRNo_ from %s", "t_cash_advanceb");
            cdsTmp.add("where CorpNo_='%s'", handle.getCorpNo());
            // 如果有预收款单号 判断该预收款单是否有与对账单冲过
            if (!Utils.isEmpty(headIn.getString("fpNo"))) {
                cdsTmp.add("and TBNo_='%s'", headIn.getString("fpNo"));
            }

            cdsTmp.add("and (CRNo_=b.TBNo_ and CRIt_=b.It_) and (ARStatus_>%d or Final_=1))",
                    CRBillBEntity.ARStatusEnum.待冲账.ordinal());
        }

        // Outside the detail view, lines are sorted by ascending open amount, so the ticking below
        // reaches smaller lines first.
        if (isCRDetail)
            cdsTmp.add("order by h.DueDate_,h.CusCode_");
        else
            cdsTmp.add("order by b.Amount_-b.BillAmount_,b.TBNo_,b.It_");

        // Opened read-only with storage disabled before rows are deleted from it below.
        cdsTmp.openReadonly().disableStorage();

        // mq lists lines in draft payment requests and mq1 lines in draft or sent-for-approval
        // receipts, both restricted to the statements found.
        List<String> crNos = cdsTmp.records().stream().map(m -> m.getString("TBNo_")).distinct().toList();
        MysqlQuery mq = null;
        MysqlQuery mq1 = null;
        if (!Utils.isEmpty(crNos)) {
            mq = new MysqlQuery(handle);
            mq.add("select b.CRNo_,b.CRIt_ from %s h", "arcash_applyh");
            mq.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "arcash_applyb");

            SqlWhere where1 = mq.addWhere();
            where1.eq("h.CorpNo_", handle.getCorpNo());
            if (headIn.hasValue("CusCode_")) {
                where1.eq("h.ObjCode_", headIn.getString("CusCode_"));
            }

            where1.eq("h.Status_", TBStatusEnum.未生效).in("b.CRNo_", crNos);
            where1.build();
            mq.openReadonly();

            mq1 = new MysqlQuery(handle);
            mq1.add("select b.CRNo_,b.CRIt_ from %s h", "ARCashH");
            mq1.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ARCashB");

            SqlWhere where2 = mq1.addWhere();
            where2.eq("h.CorpNo_", handle.getCorpNo());
            if (headIn.hasValue("CusCode_")) {
                where2.eq("h.ObjCode_", headIn.getString("CusCode_"));
            }

            where2.in("h.Status_", List.of(TBStatusEnum.未生效, TBStatusEnum.已送签)).in("b.CRNo_", crNos);
            where2.build();
            mq1.openReadonly();
        }

        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);

        // 锁定冲账的收款单
        DataSet obtainAR = new DataSet();
        // Locked source receipts are loaded only when the ARDetailSummary option is on; otherwise
        // the set is empty and the lock test below never matches.
        if (ARDetailSummary.isOn(handle)) { // 判断系统是否开启冲账明细
            obtainAR = obtainAR(handle, cdsTmp);
        }

        while (cdsTmp.fetch()) {
            // When the caller asks for LockOffset_, lines whose source receipt is locked are
            // dropped.
            if (headIn.getBoolean("LockOffset_") && obtainAR.locate("TBNo_", cdsTmp.getString("SrcNo_"))) {
                cdsTmp.delete();
                continue;
            }

            String tbNo = cdsTmp.getString("TBNo_");
            String it = cdsTmp.getString("It_");
            if (amount >= cdsTmp.getDouble("Amount_")) {
                cdsTmp.setValue("Check_", true);
            }
            amount = Utils.roundTo(amount - cdsTmp.getDouble("Amount_"), -2);
            String cusName =cl.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("CusCode_"));
            cdsTmp.setValue("CusName_", cusName);
            // Reads as (in a draft request and detail view) or (in a pending receipt); matching
            // lines are removed after their amount has already been taken from the budget.
            if (mq != null && mq.locate("CRNo_;CRIt_", tbNo, it) && isCRDetail //
                    || mq1 != null && mq1.locate("CRNo_;CRIt_", tbNo, it))
                cdsTmp.delete();
        }
        // State 1 tells the caller the list is ready.
        return cdsTmp.setState(1);
    }

    /**
     * 收款单冲账带入
     * 
     * @throws WorkingException
     * @throws DataValidateException
     */
    @DataValidate(value = "ARNo_", message = "收款单号不允许为空！")
    public DataSet importCR(IHandle handle, DataSet dataIn) throws WorkingException, DataValidateException {
        DataValidateException.stopRun(Lang.as("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！"),
                DitengCommon.isServiceCenter(handle));
        
        // dataIn rows name statement lines by TBNo_ and It_; ARNo_ is the receipt that receives
        // them.
        DataRow headIn = dataIn.head();
        String arNo = headIn.getString("ARNo_");

        // Existing detail rows are loaded to detect duplicates and to append new rows.
        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select * from %s", "ARCashB");
        dsB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", arNo).build();
        dsB.open();

        // uid ends as the UID_ of the last row written, or 0 when every row was skipped.
        int uid = 0;
        dataIn.first();
        while (dataIn.fetch()) {
            MysqlQuery cdsTmp = new MysqlQuery(handle);
            cdsTmp.add(
                    "select TBNo_,It_,SrcTB_,SrcNo_,Amount_-BillAmount_ as Amount_,Subject_,BankAccount_,");
            cdsTmp.add("BankNo_,BankName_,ManageNo_ from %s", "crbillb");
            cdsTmp.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", dataIn.getString("TBNo_"))
                    .eq("It_", dataIn.getString("It_")).build();
            cdsTmp.open();

            // A line is skipped when a stored row has the same SrcNo_ and CRIt_ and the SrcNo_ is
            // non-empty; CRNo_ is not part of this match.
            if (dsB.locate("SrcNo_;CRIt_", cdsTmp.getString("SrcNo_"), cdsTmp.getInt("It_"))
                    && !Utils.isEmpty(cdsTmp.getString("SrcNo_"))) {
                continue;
            }

            // 写入冲账明细
            dsB.append();
            dsB.setValue("CorpNo_", handle.getCorpNo());
            dsB.setValue("TBNo_", arNo);
            // It_ is the row's position after the append; for example, with three existing rows
            // the new row gets 4.
            dsB.setValue("It_", dsB.recNo());
            dsB.copyRecord(cdsTmp.current(),
                    "Subject_", "SrcNo_", "Subject_", "BankAccount_", "BankNo_", "BankName_", "SrcTB_");

            // 支持自定义摘要
            if (dataIn.current().hasValue("Subject_")) {
                dsB.setValue("Subject_", dataIn.getString("Subject_"));
            }

            if (dsB.getString("Subject_").length() > 240) {// 240
                dsB.setValue("Subject_", dsB.getString("Subject_").substring(0, 240));
            }

            // Offset rows carry no received amount: Amount_ is 0 and BillAmount_ is the line's
            // open amount, so the receipt total is unchanged.
            dsB.setValue("Amount_", 0);
            // 记录冲账账单金额
            dsB.setValue("BillAmount_", cdsTmp.getDouble("Amount_"));
            // 加入账单号和序号方便编辑时更新
            dsB.setValue("CRNo_", cdsTmp.getString("TBNo_"));
            dsB.setValue("CRIt_", cdsTmp.getInt("It_"));
            dsB.setValue("UpdateKey_", Utils.newGuid());
            dsB.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));

            dsB.post();
            // UID_ of the posted row is returned so the caller can locate it.
            uid = dsB.getInt("UID_");
        }

        var dataOut = new DataSet();
        dataOut.head().setValue("UID_", uid);
        return dataOut.setState(1);
    }

    /**
     * 收款单冲账作业导入操作
     * @throws DataException
     */
    @Description("收款单冲账作业导入操作")
    @DataValidate(value = "ARNo_", message = "收款单号不允许为空！")
    public DataSet offSetImportCR(IHandle handle, DataSet dataIn) throws DataException {
        // 检查当前用户是否有权限导入
        var ps = new PassportRecord(handle, "acc.tran.ar.hedge");
        // Requires append permission on the hedge function.
        DataValidateException.stopRun(Lang.as("您没有收款单冲账作业的新增权限，不允许导入！"),
                !ps.isAppend());
        // Import and statement update share one transaction, committed only when the import
        // reports state 1.
        try (Transaction tx = new Transaction(handle)) {
            DataSet dataSet = importCR(handle, dataIn);
            if (dataSet.state() == 1) {
                DataRow headIn = dataIn.head();
                String arNo = headIn.getString("ARNo_");
                // Marks the imported statement lines offset and recomputes RemainAmount_, throwing
                // if offsets would exceed the receipt.
                arAmountRollback(dataIn, arNo, TBStatusEnum.已生效);
                tx.commit();
                return new DataSet().setState(1);
            }
            return dataSet;
        }
    }

    /**
     * 收款单冲账作业删除操作
     * 
     * @throws DataException
     */
    @Description("收款单冲账作业删除操作")
    @DataValidate(value = "ARNo_", message = "收款单号不允许为空！")
    public DataSet offSetDelete(IHandle handle, DataRow headIn) throws DataException {
        // 检查当前用户是否有权限删除
        var ps = new PassportRecord(handle, "acc.tran.ar.hedge");
        // Requires delete permission on the hedge function.
        DataValidateException.stopRun(Lang.as("您没有收款单冲账作业的删除权限，不允许删除！"), !ps.isDelete());

        String tbNo = headIn.getString("ARNo_"); // 收款单单号
        String it = headIn.getString("It_");
        try (Transaction tx = new Transaction(handle)) {
            // Reuses download to fill dataOut with the head and detail rows for the number.
            dataIn().head().setValue("TBNo_", tbNo);
            download();
            // A voucher whose offsetting is already finished cannot lose lines.
            if (dataOut().head().getBoolean("OffsetStatus_"))
                throw new DataValidateException(String.format(Lang.as("单据 %s 已冲账完成, 删除失败!"), tbNo));

            // dataIn is rebuilt from the downloaded voucher without the chosen line, then passed
            // to save.
            dataIn().clear();
            dataIn().head().copyValues(dataOut().head());
            dataOut().first();
            int NO = 0;
            while (dataOut().fetch()) {
                // 删除指定单据的单序
                if (dataOut().getString("It_").equals(it)) {
                    // 判断是否为对账记录,此表操作不允许删除非对账记录
                    if (dataOut().getDouble("Amount_") > 0)
                        throw new DataValidateException(
                                String.format(
                                        Lang.as("单序 %s 删除失败！如需删除收款金额, 请撤销收款单！"), it));
                    // 回冲账单金额
                    DataSet data = new DataSet().append().setValue("TBNo_", dataOut().getString("CRNo_"))
                            .setValue("It_", dataOut().getString("CRIt_"));
                    // The removed line must have an Amount_ of 0 or less, being an offset-only
                    // row; its statement line is reopened and RemainAmount_ recomputed without it.
                    arAmountRollback(data, tbNo, TBStatusEnum.未生效);
                    continue;
                }
                dataIn().append();
                dataIn().copyRecord(dataOut().current(), new String[] {});
                dataIn().setValue("It_", ++NO);
            }
            // dataOut is cleared before save so it returns only the rebuilt voucher. DrCr_ text
            // from download maps back in save, and save's own transaction runs inside this one.
            dataOut().clear();
            save();
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * Applies a status to the statement lines named in data (TBNo_, It_ pairs) and recomputes
     * RemainAmount_ from the remaining offsets.
     */
    private void arAmountRollback(DataSet data, String tbNo, TBStatusEnum status) throws DataException {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        // The voucher must be both Final_ and effective.
        if (!cdsTranH.getBoolean("Final_")
                || cdsTranH.getEnum("Status_", TBStatusEnum.class) != TBStatusEnum.已生效)
            throw new DataValidateException(String.format(Lang.as("单据 %s 不是已生效状态, 请重新进入单据！"), tbNo));

        double totalBill = 0.0;
        // Matching rows update their statement line; on revoke they are left out of the total,
        // other rows count. For example, rows 300 and 200 with the 200 revoked give total 300.
        while (cdsTranB.fetch()) {
            if (data.locate("TBNo_;It_", cdsTranB.getString("CRNo_"), cdsTranB.getString("CRIt_"))) {
                updateCR(cdsTranB.getString("CRNo_"), cdsTranB.getInt("CRIt_"), status,
                        status == TBStatusEnum.未生效 ? "" : tbNo,
                        cdsTranB.getString("SrcNo_"), cdsTranB.getDouble("BillAmount_"),
                        status == TBStatusEnum.未生效 ? null : cdsTranH.getFastDate("TBDate_"));
                if (status == TBStatusEnum.未生效)
                    continue;
            }
            totalBill += cdsTranB.getDouble("BillAmount_");
        }

        totalBill = Utils.roundTo(totalBill, -2);
        // Rounded offsets above the received amount are refused before RemainAmount_ is written.
        if (totalBill > cdsTranH.getDouble("Amount_"))
            throw new DataValidateException(Lang.as("冲账金额不允许大于收款金额"));
        cdsTranH.edit();
        // RemainAmount_ is written without rounding.
        cdsTranH.setValue("RemainAmount_", cdsTranH.getDouble("Amount_") - totalBill);
        cdsTranH.post();
    }

    /**
     * 冲账作业完成
     * 
     * @throws DataException
     */
    @DataValidate(value = "ARNo_", message = "收款单号不允许为空！")
    public DataSet workFinish(IHandle handle, DataRow headIn) throws DataException {
        // 检查当前用户是否有权限生成账单
        var ps = new PassportRecord(handle, "acc.tran.ar.hedge");
        // Requires approve permission on the hedge function.
        DataValidateException.stopRun(Lang.as("您没有收款单冲账作业的审核权限，不允许执行冲账完成操作！"),
                !ps.isFinish());

        String tbNo = headIn.getString("ARNo_"); // 收款单单号

        // The OffsetStatus_ change and book posting commit only if statement creation below
        // succeeds.
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            OpenTranDetail(cdsTranH, cdsTranB, tbNo);

            // 未冲账时标记冲账完成，避免重复冲账
            if (!cdsTranH.getBoolean("OffsetStatus_")) {
                // Marks offsetting finished; when RemainAmount_ is 0 the negative Amount_ is also
                // posted as billed in the AR book only.
                cdsTranH.edit();
                cdsTranH.setValue("OffsetStatus_", true);
                cdsTranH.post();
                // 应收账簿
                if (cdsTranH.getDouble("RemainAmount_") == 0) {
                    UpdateManager um = new UpdateManager(this);
                    um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());

                    um.addBook(new ARAmountBook());
                    // 普通收款单
                    ARAmountData arData = um.add(new ARAmountData());
                    arData.setCusCode(cdsTranH.getString("ObjCode_"));// 客户编号
                    arData.setDate(cdsTranH.getFastDate("TBDate_"));// 日期
                    arData.setCurrency(cdsTranH.getString("Currency_"));// 币别
                    arData.setBillAmount(cdsTranH.getDouble("Amount_") * -1);// 已转账单金额
                    um.execute();
                }
            }

            // 用于更新应收明细
            DataRow row = DataRow.of("TBNo_", tbNo, "CusCode_", cdsTranH.getString("ObjCode_"));
            // Statement creation gets the number, customer, date and type; on success the wallet
            // is updated and the transaction committed, and on failure the service's output is
            // returned without a commit.
            row.setValue("TBDate_", cdsTranH.getString("TBDate_"));
            row.setValue("TB_", cdsTranH.getString("TB_"));
            ServiceSign svr = ServiceSign.of(SpringBean.get(ArCreateCRBill.class).createCRBill(handle, row));
            if (!svr.isFail()) {
                // 扣除消费券
                Optional<Plugin_SvrTranARAPFP_CusinfoWallet> pluginsOneWallet = PluginFactory.getPlugin(this,
                        Plugin_SvrTranARAPFP_CusinfoWallet.class);
                if (pluginsOneWallet.isPresent()) {
                    pluginsOneWallet.get().updateCusinfoWalletAdd(this, cdsTranH.current(),
                            cdsTranB);
                }
                tx.commit();
            }
            return svr.dataOut();
        }
    }

    /**
     * 冲账作业退回：将单身第一笔及单头金额更新为冲账金额合计
     *
     * @param handle
     * @param headIn
     * @return
     * @throws TBNoNotFindException
     * @throws WorkingException
     * @throws DataValidateException
     */
    public DataSet updateAmount(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException, DataValidateException {
        // Sets the first detail line and the head totals to the summed offset amounts. No
        // transaction is opened here.
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        double billAmount = cdsTranB.records().stream().mapToDouble(b -> b.getDouble("BillAmount_")).sum();

        cdsTranB.first();
        cdsTranB.edit();
        cdsTranB.setValue("Amount_", billAmount);
        cdsTranB.post();
        cdsTranH.edit();
            /*
             * 单身输入的金额、为”原币金额“
             * 当前币别应收“原币金额”乘以“汇率”等于汇总（Amount）
             */
        // 未启用汇率菜单时，原币金额与本币金额相同
        if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            // Head totals follow the same currency rule as save, using the offset sum instead of
            // the detail sum.
            cdsTranH.setValue("Amount_", billAmount);
            cdsTranH.setValue("OriAmount_", billAmount);
        } else {
            cdsTranH.setValue("Amount_",
                    currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), billAmount));
            cdsTranH.setValue("OriAmount_", currencyRate.formatAmount(this,
                    currencyRate.getDefaultCurrency(this), billAmount * cdsTranH.getDouble("ExRate_")));
        }
        cdsTranH.post();
        return new DataSet().setState(1);
    }

    // 检索送货对账单
    public DataSet searchCheckTotal(IHandle handle, DataRow headIn) throws DataValidateException {
        // Lists a customer's effective sales lines in a date range, enriched with part class and
        // review data matched by ManageNo_.
        DataValidateException.stopRun(Lang.as("日期不能为空！"), Utils.isEmpty(headIn.getString("TBDate_From_")));
        DataValidateException.stopRun(Lang.as("客户不能为空！"), Utils.isEmpty(headIn.getString("CusCode_")));
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select b.TBNo_,r.ConfigPZYQ_,r.OutDate_,r.ConfigTDYQ_,r.ConfigSCYQ_,r.CusName_,r.Maitou_,p.Class2_,");
        ds.add("r.PartModel_,r.ConfigML_,r.ConfigGG_,r.ConfigBZGY_,r.OutDate_,b.ManageNo_,b.Desc_,r.Num_ as RNum_,");
        ds.add("b.OriUP_ as BCOriUP,r.OriUP_,b.OriAmount_,r.ManageNo_ as RManageNo,h.CusCode_,b.Spec_,b.Num_");
        ds.add("from %s b", "TranB1B");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H");
        ds.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        ds.add("left join %s r on r.CorpNo_=b.CorpNo_ and r.ManageNo_=b.ManageNo_", "t_reviewod");

        SqlWhere where = ds.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        where.between("h.TBDate_", headIn.getFastDate("TBDate_From_"), headIn.getFastDate("TBDate_To_"));
        where.eq("h.CusCode_",headIn.getString("CusCode_"));
        where.eq("h.Status_", TBStatusEnum.已生效.ordinal());
        where.build();
        ds.open();
        //需要返回的dataset
        DataSet dataSet = new DataSet();

        // The customer short name is resolved once and used on every non-review row.
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        String cusName=cl.getOrDefault(CusInfoEntity::getShortName_,  headIn.getString("CusCode_"));
        // Rows with review data are merged per ManageNo_, while rows without it are listed one per
        // sales line.
        while (ds.fetch()) {
            // 有评审资料时，按管理号合并
            if (!Utils.isEmpty(ds.getString("RManageNo"))) {
                //管理号不能重复
                if (!dataSet.locate("ManageNo_", ds.getString("ManageNo_"))) {
                    // First sight of a ManageNo_ copies the whole row; for sofa classes Num_ comes
                    // from the review quantity.
                    dataSet.append();
                    dataSet.copyRecord(ds.current()); // 更新所有数据

                    //沙发品类
                    if (ds.getString("Class2_").contains(Lang.as("沙发"))) {
                        dataSet.setValue("Num_", ds.getDouble("RNum_"));
                    }

                }else{
                    // locate positions on the existing row, and this adds to its price and amount;
                    // for example, lines of 100 and 150 merge to 250.
                    dataSet.edit();
                    dataSet.setValue( "BCOriUP", ds.getDouble("BCOriUP") + dataSet.getDouble("BCOriUP"));
                    dataSet.setValue("OriAmount_", ds.getDouble("OriAmount_") + dataSet.getDouble("OriAmount_"));
                }
            } else { // 没有评审资料时，取销售单明细

                // Rows without review data take OriUP_ from the sales price and model and spec
                // from the sales line.
                dataSet.append();
                dataSet.setValue("Num_" , ds.getDouble("Num_"));
                dataSet.setValue("OriAmount_" , ds.getDouble("OriAmount_") );
                dataSet.setValue("BCOriUP", ds.getDouble("BCOriUP"));
                dataSet.setValue("OriUP_" , ds.getDouble("BCOriUP"));
                dataSet.setValue("ManageNo_" , ds.getString("ManageNo_") );
                dataSet.setValue("TBNo_" , ds.getString("TBNo_"));
                dataSet.setValue("PartModel_", ds.getString("Desc_"));
                dataSet.setValue("ConfigGG_", ds.getString("Spec_"));

                dataSet.setValue("CusName_", cusName);
                dataSet.setValue("CusCode_", ds.getString("CusCode_"));
            }
        }
        return dataSet.setState(1);
    }

    /**
     * 查询客户本年度应收发生净额
     *
     * @param handle
     * @param headIn
     */
    public DataSet getARAPAmount(IHandle handle, DataRow headIn) throws CusNotFindException {
        // An empty customer code throws CusNotFindException with that empty code.
        if (Utils.isEmpty( headIn.getString("cus_code_") )) {
            throw new CusNotFindException(headIn.getString("cus_code_"));
        }
        var year = new Datetime().getYear();
        // Sums AddAmount_ minus BackAmount_ from January of this year to the current month, over
        // every TB_; for example, adds 1000 and backs 400 give 600.
        var beginYearMonth = year + "01";
        // 获取当前月份
        var endYearMonth = new Datetime().getYearMonth();
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select sum(AddAmount_-BackAmount_) as Amount from %s", "ARAPamount");
        ds.add("where CorpNo_='%s' and ObjCode_='%s' and YM_ between '%s' and '%s'", handle.getCorpNo(), headIn.getString("cus_code_"), beginYearMonth, endYearMonth);
        ds.open();
        return ds.setOk();
    }
    
    /**
     * Returns receipts referenced as a SrcNo_ in cdsTmp that have LockOffset_ set, or an empty
     * set.
     */
    @SuppressWarnings("unchecked")
    public DataSet obtainAR(IHandle handle, DataSet cdsTmp) {
        List<String> srcNos = new ArrayList<String>();
        while (cdsTmp.fetch()) {
            // Only sources whose first two characters are AR count.
            if (Utils.isNotEmpty(cdsTmp.getString("SrcNo_")) //
                    && TBType.AR.name().equals(cdsTmp.getString("SrcNo_").substring(0, 2))) {
                srcNos.add(cdsTmp.getString("SrcNo_"));
            }
        }
        // Rewinds cdsTmp so the caller's fetch loop starts again from the first row.
        cdsTmp.first();
        if (srcNos.size() == 0) {
            return new DataSet();
        }
        // Loads only the referenced receipts that are locked for offsetting.
        var arcashMany = EntityMany.open(handle, Arcashh.class, (Consumer<SqlWhere>) where -> {
            where.in("TBNo_", srcNos);
            where.eq("LockOffset_", true);
        });
        if (arcashMany.isEmpty()) {
            return new DataSet();
        }
        return arcashMany.dataSet();
    }

    /**
     * 查询客户当前月份的期末余额
     *
     * @param handle
     * @param headIn
     */
    public DataSet getEndAmount(IHandle handle, DataRow headIn) throws CusNotFindException {
        // Returns the customer's current-month closing from ARAPamount; an empty code throws.
        if (Utils.isEmpty( headIn.getString("cus_code_") )) {
            throw new CusNotFindException(headIn.getString("cus_code_"));
        }

        // 获取当前月份
        var endYearMonth = new Datetime().getYearMonth();

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select EndAmount_ from %s", "ARAPamount");
        ds.add("where CorpNo_='%s' and ObjCode_='%s' and YM_='%s'", handle.getCorpNo(), headIn.getString("cus_code_"), endYearMonth);
        ds.open();

        return ds.setOk();
    }

    /**
     * Extension for coupon handling on receipts; the revoke and effective paths look it up and
     * call it only when an implementation is present.
     */
    public interface Plugin_TAppTranAR_Actual extends Plugin {
        /**
         * Decides whether the queued coupon step runs after the revoke or effective transaction
         * has committed.
         */
        boolean check(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB);

        /**
         * Called inside the revoke transaction with the detail rows, before the status checks run.
         */
        boolean updateStatus_isCreateCP(IHandle handle, MysqlQuery cdsTranB) throws WorkingException;

        /**
         * Called after commit with the customer, number and resulting status (not effective or
         * effective).
         */
        void updateStatus_ActualQueue(IHandle handle, String cusCode, String tbNo, TBStatusEnum status);
    }
}
