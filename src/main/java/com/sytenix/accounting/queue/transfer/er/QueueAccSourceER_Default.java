package com.sytenix.accounting.queue.transfer.er;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.accounting.queue.AccTranTemplate;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.FunctionData;
import site.diteng.common.accounting.queue.transfer.PresetFactorData;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.charge.entity.ChargeReimbursedBEntity;
import site.diteng.common.charge.entity.ChargeReimbursedHEntity;

@Component
@Description(value = "费用报销单生成待抛转业务凭证队列")
public class QueueAccSourceER_Default extends QueueAccSource {

    private static final Logger log = LoggerFactory.getLogger(QueueAccSourceER_Default.class);

    @Override
    public String getCode() {
        return "ER_Default";
    }

    @Override
    public String getGroup() {
        return Lang.as("费用报销单");
    }

    @Override
    public String getTitle() {
        return Lang.as("费用报销单");
    }

    @Override
    public TBType getTB() {
        return TBType.ER;
    }

    @Override
    public List<AccTranTemplate> getTemplate(IHandle handle) {
        List<AccTranTemplate> items = new ArrayList<>();
        // Both debit lines leave the account code empty, for the preset of each row's expense
        // type, and the credit goes to the 1300 root. Made per body row, the debit lines balance
        // the credit when the rows add up to the head Amount_.
        items.add(AccTranTemplate.of("{subject}", "", "{drAmount}", "", "", ""));
        items.add(AccTranTemplate.of("{subject}", "", "{taxAmount}", "", "", ""));
        items.add(AccTranTemplate.of("{subject}", AccBaseFactory.get(handle).ACC_1300_ROOT(), "", "{crAmount}",
                "{bankObjCode}", ""));
        return items;
    }

    @Override
    public Map<String, String> getFields() {
        return new FunctionERData().gatherFieldDescriptions();
    }

    @Override
    public FunctionData functionData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        FunctionERData functionData = new FunctionERData();
        functionData.setTbNo(cdsTranH.getString("TBNo_")); // 事务单号
        functionData.setTbDate(cdsTranH.getFastDate("TBDate_")); // 事务日期
        // Subject and remark both come from the body row's Subject_, not from the head.
        functionData.setSubject(cdsTranB.getString("Subject_")); // 摘要
        functionData.setRemark(cdsTranB.getString("Subject_"));
        // 金额
        functionData.setAmount(cdsTranH.getDouble("Amount_"));
        // 对象
        functionData.setObjCode(cdsTranH.getString("DeptCode_"));

        functionData.setAmountHead(cdsTranH.getDouble("Amount_"));
        functionData.setAmountBody(cdsTranB.getDouble("Amount_"));

        // A failed bank lookup does not stop the voucher. The bank object is left empty and the
        // head is logged with the error.
        try {
            functionData.setBankObjCode(FinanceTools.getBankObjCode(handle, cdsTranH.getString("BankName_")));
        } catch (DataValidateException e) {
            functionData.setBankObjCode("");
            log.error("{} -> error {}", cdsTranH, e.getMessage(), e);
        }

        // The head's amount and tax go with the first body row only, so lines made once or per
        // body row count them once. Tax is taken out of that row's amount, so the debits add up to
        // the head amount. For example, with rows 1130 and 500 and tax 130, row 1 gives drAmount
        // 1000, taxAmount 130 and crAmount 1630, and row 2 gives drAmount 500 only.
        boolean first = cdsTranB.recNo() <= 1;
        double taxAmount = first ? cdsTranH.getDouble("TaxAmount_") : 0;
        functionData.setCrAmount(first ? cdsTranH.getDouble("Amount_") : 0);
        functionData.setDrAmount(cdsTranB.getDouble("Amount_") - taxAmount);
        functionData.setTaxAmount(taxAmount);
        return functionData;
    }

    @Override
    public PresetFactorData presetFactorData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        PresetFactorData presetFactorData = new PresetFactorData();
        presetFactorData.setTbValue(getTB().name()); // 单据类型
        // Only the document type and the body's expense code are set as preset factors.
        presetFactorData.setFactorChargeType(cdsTranB.getString("ExpenseCode_")); // 费用类型
        return presetFactorData;
    }

    @Override
    public DataSet tableHead(IHandle handle, String tbNo) {
        EntityOne<ChargeReimbursedHEntity> crhOne = EntityOne.open(handle, ChargeReimbursedHEntity.class,
                tbNo);
        return crhOne.dataSet();
    }

    @Override
    public DataSet tableBoby(IHandle handle, String tbNo) {
        EntityMany<ChargeReimbursedBEntity> crbMany = EntityMany.open(handle, ChargeReimbursedBEntity.class,
                tbNo);
        return crbMany.dataSet();
    }

    @Override
    public void rewriteBusinessStatus(IHandle handle, String tbNo, int toAcc, String toAccNo) {

    }

    @Override
    public boolean isAutomaticTransferDefault() {
        return false;
    }
}
