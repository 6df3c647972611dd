/*
 * Turns a retail document (type BE) into the inputs for a pending accounting voucher. tableHead
 * and tableBoby load the Tranb2h header and Tranb2b lines by document number. functionData and
 * presetFactorData read such datasets into the values that the template and preset rules use.
 * rewriteBusinessStatus writes the transfer flag and voucher number back to the header.
 */
package com.sytenix.accounting.queue.transfer.be;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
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
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.crm.services.TAppCusInfo;
import site.diteng.common.retail.entity.Tranb2b;
import site.diteng.common.retail.entity.Tranb2h;

@Component
@Description("零售单生成待抛转业务凭证队列")
public class QueueAccSourceBE_Default extends QueueAccSource {
    private static final Logger log = LoggerFactory.getLogger(QueueAccSourceBE_Default.class);

    public String getCode() {
        return "BE-Default";
    }

    public String getGroup() {
        return Lang.as("零售单");
    }

    @Override
    public String getTitle() {
        return Lang.as("零售单");
    }

    @Override
    public TBType getTB() {
        return TBType.BE;
    }

    @Override
    public String getCRCP() {
        // Reports the CR type name rather than BE, so callers asking this source for its CRCP
        // category get CR.
        return TBType.CR.name();
    }

    @Override
    public Map<String, String> getFields() {
        return new FunctionBEData().gatherFieldDescriptions();
    }

    public List<AccTranTemplate> getTemplate(IHandle handle) {
        // The lines balance when tax is part of the total: for toriAmount 113 and tax 13, the
        // debit is 113 and the credits are 13 and 113-13=100. The tax and revenue account codes
        // come from AccBaseFactory for the handle, while the customer account is a per-document
        // placeholder.
        List<AccTranTemplate> items = new ArrayList<>();
        String title = this.getTitle();
        // 借：客户科目
        items.add(AccTranTemplate.of(title, "{accCodeCus}", "{toriAmount}", "", ""));
        // 贷：应交税金
        items.add(AccTranTemplate.of(title, AccBaseFactory.get(handle).ACC_2221_02_ROOT(), "", "{tax}", ""));
        // 贷：金额扣除税金后的收入
        items.add(AccTranTemplate.of(title, AccBaseFactory.get(handle).ACC_5100_1030(), "", "={toriAmount}-{tax}", ""));
        return items;
    }

    public FunctionData functionData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        FunctionBEData functionData = new FunctionBEData();
        functionData.setTbNo(cdsTranH.getString("TBNo_"));
        functionData.setTbDate(cdsTranH.getFastDate("TBDate_"));
        functionData.setSubject(cdsTranH.getString("Remark_"));
        functionData.setRemark(cdsTranH.getString("Remark_"));
        // Amount and amountHead take the header's Amount_, whereas toriAmount and
        // presetFactorData's amountHead take TOriAmount_.
        functionData.setAmount(cdsTranH.getDouble("Amount_"));

        // 客户相关
        functionData.setObjCode(cdsTranH.getString("CusCode_"));
        functionData.setAmountHead(cdsTranH.getDouble("Amount_"));
        // Reads OriAmount_ from whichever row cdsTranB is currently on.
        functionData.setAmountBody(cdsTranB.getDouble("OriAmount_"));
        functionData.setAccCodeFast("");
        functionData.setFastObjCode("");
        // The lookups run in the order fast customer, customer, cash, bank, and the first one that
        // throws skips all later ones.
        try {
            if (Utils.isNotEmpty(cdsTranH.getString("FastCorpNo_"))) {
                functionData.setAccCodeFast(TAppCusInfo.GetAccCode(handle, cdsTranH.getString("FastCorpNo_")));
                functionData.setFastObjCode(TAppCusInfo.GetObjCode(handle, cdsTranH.getString("FastCorpNo_")));
            }

            functionData.setAccCodeCus(TAppCusInfo.GetAccCode(handle, cdsTranH.getString("CusCode_")));
            functionData.setCusObjCode(TAppCusInfo.GetObjCode(handle, cdsTranH.getString("CusCode_")));

            // 现金，不指定银行名称
            functionData.setAccCodeCash(FinanceTools.getBankAccCode(handle, ""));
            functionData.setCashObjCode(FinanceTools.getBankObjCode(handle, ""));

            // 银行存款
            functionData.setAccCodeBank(FinanceTools.getBankAccCode(handle, cdsTranH.getString("BankName_")));
            functionData.setBankObjCode(FinanceTools.getBankObjCode(handle, cdsTranH.getString("BankName_")));
        } catch (DataValidateException | CusNotFindException e) {
            functionData.setAccCodeCus("");
            functionData.setCusObjCode("");

            functionData.setAccCodeCash("");
            functionData.setCashObjCode("");

            functionData.setAccCodeBank("");
            functionData.setBankObjCode("");

            log.error("{} -> error {}", cdsTranH, e.getMessage(), e);
        }

        // 金额等
        functionData.setToriAmount(cdsTranH.getDouble("TOriAmount_"));
        functionData.setFastAmount(cdsTranH.getDouble("FastAmount_"));
        functionData.setCashAmount(cdsTranH.getDouble("CashAmount_"));
        functionData.setBankAmount(cdsTranH.getDouble("BankAmount_"));
        functionData.setProfit(cdsTranH.getDouble("Profit_"));
        functionData.setTax(cdsTranH.getDouble("Tax_"));
        functionData.setTaxRate(cdsTranH.getDouble("TaxRate_"));
        return functionData;
    }

    public PresetFactorData presetFactorData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        PresetFactorData presetFactorData = new PresetFactorData();
        presetFactorData.setTbValue(this.getTB().name());
        presetFactorData.setCusValue(cdsTranH.getString("CusCode_"));
        presetFactorData.setBankValue(cdsTranH.getString("BankName_"));
        // Uses TOriAmount_ for the head amount, unlike functionData's amountHead, together with
        // the current body row's OriAmount_.
        presetFactorData.setAmountHead(cdsTranH.getDouble("TOriAmount_"));
        presetFactorData.setAmountBody(cdsTranB.getDouble("OriAmount_"));
        return presetFactorData;
    }

    public DataSet tableHead(IHandle handle, String tbNo) {
        EntityOne<Tranb2h> b2hOne = EntityOne.open(handle, Tranb2h.class, tbNo);
        return b2hOne.dataSet();
    }

    public DataSet tableBoby(IHandle handle, String tbNo) {
        EntityMany<Tranb2b> b2bMany = EntityMany.open(handle, Tranb2b.class, tbNo);
        return b2bMany.dataSet();
    }

    public void rewriteBusinessStatus(IHandle handle, String tbNo, int toAcc, String toAccNo) {
        EntityOne<Tranb2h> b2hOne = EntityOne.open(handle, Tranb2h.class, tbNo);
        // When no header exists for tbNo, nothing is written and no error is raised. Otherwise
        // both the flag and the voucher number are set in one update.
        if (b2hOne.isPresent()) b2hOne.update(item -> {
            item.setToAcc_(toAcc);
            item.setToAccNo_(toAccNo);
        });
    }

    public boolean isAutomaticTransferDefault() {
        // Returns false, so automatic transfer starts disabled for this source.
        return false;
    }
}
