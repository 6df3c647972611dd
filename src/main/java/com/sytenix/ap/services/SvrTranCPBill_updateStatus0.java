/*
 * Reverts an effective supplier statement (cpbillh/cpbillb) to not effective. It first validates
 * everything and then unwinds what activation did. openTranDetail loads head and body; the first
 * pass over the body only checks rows, except that it voids offset payables on non-manual bills.
 * The table is then re-read, and a second pass resets rows, restores source-bill status and queues
 * negative postings on one UpdateManager. Those postings are applied in one execute call before
 * the head is marked not effective. The isAsync flag marks an internal call and relaxes the
 * permission, manual-only, payment-request and transferred-to-accounting checks.
 */
package com.sytenix.ap.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.ap.entity.CpbillTypeEntity;
import com.sytenix.ap.services.book.CPIVAmountBook;
import com.sytenix.ap.services.book.CPIVAmountData;
import com.sytenix.ar.entity.InvoiceMonthAmountEntity;

import java.util.List;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.ap.entity.CPBillBEntity;
import site.diteng.common.ap.services.book.APAmountBook;
import site.diteng.common.ap.services.book.data.APAmountData;
import site.diteng.common.ar.entity.BillStatusEnum;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.sign.AdminServices;

public class SvrTranCPBill_updateStatus0 {
    /**
     * Returns true on success; every refusal is a thrown DataValidateException. headIn must carry
     * TBNo_. On return it also holds isCpInit for the caller. srcTb only matters for skipping the
     * voiding of AP-sourced payables.
     */
    public boolean updateStatus0(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, DataRow headIn, boolean isAsync, String srcTb) throws DataException {
        PassportRecord ps = new PassportRecord(handle, "acc.ap.manage");
        // The cancel permission on acc.ap.manage is required only for a direct, non-async call.
        DataValidateException.stopRun(Lang.as("您没有应付对账单撤销权限，不允许撤销！"), !ps.isCancel() && !isAsync);
        String tbNo = headIn.getString("TBNo_");
        // 打开单头与单身，任何判断都基于此表
        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);

        boolean isManual = CreateBillEnum.手动建立 == cdsTranH.getEnum("CreateType_", CreateBillEnum.class);
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(handle, DataRow.of("tb", TBType.CP.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        // The workflow status is refreshed only for manually created statements, and only when CP
        // workflow is enabled.
        if (workFlowEnabled && isManual) {
            WorkflowConfig.updateFlowStatus(handle, tbNo);
        }

        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.未生效) // 单据已经开立，不可重复【注销】
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废) {
            throw new DataValidateException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
        }
        if (cdsTranH.getEnum("CreateType_", CreateBillEnum.class) == CreateBillEnum.历史结转) {
            throw new DataValidateException(Lang.as("此单据由历史数据结转生成，不允许撤销！"));
        }

        // Generated statements can only be reverted internally. A user must revert the source bill
        // named by the first body row's SrcNo_ instead.
        if (!isManual && !isAsync) {
            throw new DataValidateException(String.format(Lang.as("此单据 %s 不是手动建立，不允许撤销! 请撤销对应原始单据 %s"), tbNo, cdsTranB.getString("SrcNo_")));
        }

        // 检查是否已结账
        TAppACLockedSet.checkFinancialColse(handle, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // A statement already pulled into an effective payment request blocks the revert, except
        // for async calls.
        if (!isAsync)
            verifyPF(handle, cdsTranH);

        // 判断供应商进行初始化结账
        var entityCpType = SvrCpBillType.getCpType(handle, cdsTranH.getString("CpBillType_"));
        boolean isCpInit = entityCpType.getEnable_init_();
        // isCpInit comes from the statement type's enable_init_ flag. When true, the second pass
        // makes no payable or invoice-month postings.
        headIn.setValue("isCpInit", isCpInit);


        // 设置账务动态建立调用类
        UpdateManager um = new UpdateManager(handle);
        // Every posting is booked to the statement's own TBDate_ month, the same month that was
        // checked for closing above.
        um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());
        um.addBook(new APAmountBook());
        um.addBook(new CPIVAmountBook());

        // 进行继续进行撤消判断
        cdsTranB.first();
        // The first pass only validates rows, apart from voiding offset payables. Any throw here
        // stops the revert before any row or head is changed.
        while (cdsTranB.fetch()) {
            var bean = ITransferAcc.getBean(TBType.of(cdsTranB.getString("SrcTB_")), TBType.CP);
            // 已抛转至财务系统不允许撤销单据，异步对账单撤销除外
            if (bean != null && bean.isToAccAP(handle, cdsTranB.getString("SrcNo_"))) {
                if (!isAsync) {
                    throw new DataValidateException(String.format(Lang.as("业务单据：%s已抛转至财务不允许撤销！"), cdsTranB.getString("SrcNo_")));
                }
            }
            // 已开票的不可撤销
            if (cdsTranB.getDouble("IVAmount_") != 0)
                throw new DataValidateException(String.format(Lang.as("单据 %s-%s 已开票，不允许撤销！"), cdsTranB.getString("TBNo_"), cdsTranB.getString("It_")));
            // An offset row on a manual statement cannot be reverted. On a generated statement,
            // its APNo_ payable is first set not effective and, only if that succeeds, voided. The
            // results of both calls are otherwise ignored.
            if (cdsTranB.getEnum("APStatus_", CPBillBEntity.APStatusEnum.class) == CPBillBEntity.APStatusEnum.已冲账) {
                if (!isManual) {
                    LocalService svr = new LocalService(handle, "TAppTranAP.update_status");
                    DataRow headDataIn = new DataRow();
                    headDataIn.setValue("Status_", TBStatusEnum.未生效);
                    headDataIn.setValue("TBNo_", cdsTranB.getString("APNo_"));
                    headDataIn.setValue("isAsync", true);
                    if (svr.exec(handle, headDataIn).isOk()) {
                        headDataIn.setValue("Status_", TBStatusEnum.已作废);
                        headDataIn.setValue("TBNo_", cdsTranB.getString("APNo_"));
                        headDataIn.setValue("isAsync", true);
                        svr.exec(handle, headDataIn);
                    }
                } else {
                    throw new DataValidateException(String.format(Lang.as("%s 已冲账，不允许撤销！"), cdsTranB.getString("SrcNo_")));
                }
            }
        }
        // Source types listed in InvoiceMonthAmountEntity.listCP also feed the monthly invoice
        // totals, which are reversed below.
        List<String> srctbs = InvoiceMonthAmountEntity.listCP;
        // 重新打开主体相关资料，进行撤消动作
        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);
        // Head and body are re-read so the second pass starts again at the first row, from freshly
        // loaded data.
        CreateBillEnum createBillEnum = cdsTranH.getEnum("CreateType_", CreateBillEnum.class);
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();

            // 更新来源单据状态为未对账，手动操作
            if (createBillEnum == CreateBillEnum.手动建立) {
                // Manual statements hand each source line back to the unreconciled state. The
                // writer is looked up by the bean name billSource plus SrcTB_.
                SpringBean.get("billSource" + cdsTranB.getString("SrcTB_"), BillSource.class)
                        .writeBillStatus(handle, TBType.CP, BillStatusEnum.未对账, cdsTranB.getString("SrcNo_"), cdsTranB.getInt("SrcIt_"));
            }
            // 处理冲账关系
            // 供应商初始化对账单，不更新应付冲账和影响财务
            if (cdsTranB.getEnum("APStatus_", CPBillBEntity.APStatusEnum.class) == CPBillBEntity.APStatusEnum.待冲账 && !isCpInit) {
                // Rows still waiting for offset have their postings reversed, but only when at
                // least one of the three amounts is non-zero.
                if (cdsTranB.getDouble("Amount_") != 0 || cdsTranB.getDouble("ReduceAmount_") != 0 || cdsTranB.getDouble("AddAmount_") != 0) {
                    APAmountData data = um.add(new APAmountData());
                    data.setObjCode(cdsTranH.getString("SupCode_"));
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setCurrency(cdsTranH.getString("Currency_"));
                    // Each amount is negated to undo activation. For example, Amount_ 500 and
                    // ReduceAmount_ 20 book bill amount -500 and back amount -20. An added amount
                    // of 0 books 0.
                    data.setBillAmount(cdsTranB.getDouble("Amount_") * -1);
                    // For TC sources, the row amount and its tax are also reversed as added amount
                    // and tax.
                    if (TBType.TC.name().equals(cdsTranB.getString("SrcTB_"))) {
                        data.setAddAmount(cdsTranB.getDouble("Amount_") * -1);
                        data.setTaxAmount(cdsTranB.getDouble("TaxAmount_") * -1);
                    }
                    data.setAddCrCpAmount(cdsTranB.getDouble("AddAmount_") * -1);
                    data.setBackCrCpAmount(cdsTranB.getDouble("ReduceAmount_") * -1);
                }
                // 非手动建立的对账单撤销时，同时撤销并作废来源应付单
                if (!isManual && cdsTranB.getString("SrcNo_").startsWith(TBType.AP.name()) && !TBType.AP.name().equals(srcTb)) {

                    // On a generated statement, a source that is itself a payable (SrcNo_ starting
                    // with AP) is set not effective and then voided. This is skipped when the
                    // caller's srcTb is AP.
                    LocalService svr = new LocalService(handle, "TAppTranAP.update_status");
                    DataRow headDataIn = new DataRow();
                    headDataIn.setValue("Status_", TBStatusEnum.未生效);
                    headDataIn.setValue("TBNo_", cdsTranB.getString("SrcNo_"));
                    headDataIn.setValue("isAsync", true);
                    if (svr.exec(handle, headDataIn).isOk()) {
                        headDataIn.setValue("Status_", TBStatusEnum.已作废);
                        headDataIn.setValue("TBNo_", cdsTranB.getString("SrcNo_"));
                        headDataIn.setValue("isAsync", true);
                        svr.exec(handle, headDataIn);
                    }
                }
            }
            // 处理月累计开票数据
            if (srctbs.contains(cdsTranB.getString("SrcTB_")) && !isCpInit) {
                // Reverses the row amount from the supplier's monthly invoiced total, for example
                // 300 becomes -300.
                CPIVAmountData data = um.add(new CPIVAmountData());
                data.setObjCode(cdsTranH.getString("SupCode_"));
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setAddAmount(cdsTranB.getDouble("Amount_") * -1);
            }
        }
        // Applies all queued APAmountData and CPIVAmountData postings together after the loop, so
        // row failures above leave the books untouched.
        um.execute();

        // The head is changed only after the postings are applied, and records who reverted it and
        // when.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.未生效);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 写入历史记录
        String tempStr = String.format(Lang.as("%s 撤销了生效状态的应付对账单 %s"), handle.getSession().getUserName(), tbNo);
        // Adds a one-year history entry naming the user and the statement number.
        HistoryLevel.Year1.append(handle, tempStr);

        return true;
    }

    /**
     * Looks for an effective payment request (apcash_applyh/apcash_applyb) in this company that
     * references the statement by CPNo_. Status is compared by the enum's ordinal. When such
     * requests exist, only the first returned row's CPIt_, request number and line are reported.
     */
    private void verifyPF(IHandle handle, MysqlQuery dsH) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.TBNo_,b.It_,b.CPIt_ from %s h", "apcash_applyh");
        query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "apcash_applyb");
        query.addWhere()
                .eq("h.CorpNo_", handle.getCorpNo())
                .eq("b.CPNo_", dsH.getString("TBNo_"))
                .eq("h.Status_", TBStatusEnum.已生效.ordinal()).build();
        query.openReadonly();
        if (!query.eof()) {
            throw new DataValidateException(String.format(Lang.as("单序 %s 已抛转至付款申请单，如需撤销，请先撤销并删除付款申请单%s-%s"), query.getInt("CPIt_"), query.getString("TBNo_"), query.getInt("It_")));
        }
    }

    /**
     * Clears both queries before re-adding SQL, so repeated calls on the same objects start fresh.
     * The head must exist, but an empty body is allowed, and the loops then do nothing.
     */
    private void openTranDetail(IHandle handle, MysqlQuery dsH, MysqlQuery dsB, String tbNo) throws DataValidateException {
        dsH.clear();
        dsH.add("select * from %s", "cpbillh");
        dsH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        dsH.open();

        if (dsH.eof())
            throw new DataValidateException(String.format(Lang.as("找不到单据编号：%s"), tbNo));

        dsB.clear();
        dsB.add("select * from %s", "cpbillb");
        dsB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        dsB.open();
    }
}
