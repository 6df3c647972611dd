/*
 * Turns a receivable-decrease adjustment document, with header Apdepth and lines Apdeptb, into the
 * data needed to queue a business voucher for transfer. tableHead and tableBoby load the document.
 * functionData and presetFactorData then read it into the values that the negated template lines
 * from getTemplate refer to. After transfer, rewriteBusinessStatus records the transfer flag and
 * voucher number on the header.
 */
package com.sytenix.accounting.queue.transfer.rb;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.accounting.queue.transfer.ra.FunctionRAData;
import com.sytenix.charge.entity.Apdeptb;
import com.sytenix.charge.entity.Apdepth;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.accounting.config.BusinessModuleImpl;
import site.diteng.common.accounting.queue.AccTranTemplate;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.FunctionData;
import site.diteng.common.accounting.queue.transfer.PresetFactorData;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.TCAPTaxRateSetup;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.crm.services.TAppCusInfo;

@Component
@Description("应收减少调整单生成待抛转业务凭证队列")
public class QueueAccSourceRB_Default extends QueueAccSource {
    private static final Logger log = LoggerFactory.getLogger(QueueAccSourceRB_Default.class);

    public String getCode() {
        return "RB-Default";
    }

    public String getGroup() {
        return Lang.as("应收减少");
    }

    @Override
    public String getTitle() {
        return Lang.as("应收减少");
    }

    @Override
    public TBType getTB() {
        return TBType.RB;
    }

    @Override
    public String getCRCP() {
        return TBType.CR.name();
    }

    /**
     * Uses the same columns as the receivable-increase template but negates every amount and lists
     * the lines in the order counter, tax, customer. Example: outAmount 113 and taxRate 0.13 give
     * -100 on the counter line, -13 on the tax line and -113 on the customer line.
     */
    public List<AccTranTemplate> getTemplate(IHandle handle) {
        List<AccTranTemplate> items = new ArrayList<>();
        String title = this.getTitle();
        items.add(AccTranTemplate.of(title, "{accCode}", "", "=-{outAmount}/(1+{taxRate})", "", ""));
        items.add(AccTranTemplate.of(title, AccBaseFactory.get(handle).ACC_2221_02_ROOT(), "", "=-{outAmount}/(1+{taxRate})*{taxRate}", "", ""));
        items.add(AccTranTemplate.of(title, "{accCodeCus}", "-{outAmount}", "", "", ""));
        return items;
    }

    @Override
    public Map<String, String> getFields() {
        return new FunctionRBData().gatherFieldDescriptions();
    }

    /**
     * Returns null when the AR module is disabled. The header's DeptCode_ serves as the customer
     * code for the account lookup and the tax rate.
     */
    public FunctionData functionData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        if (!FinanceTools.isEnable(handle, BusinessModuleImpl.AR)) {
            return null;
        }
        // The object is built as a FunctionRAData, whose field names match those that getFields
        // lists from FunctionRBData.
        FunctionRAData functionData = new FunctionRAData();
        functionData.setTbNo(cdsTranH.getString("TBNo_"));
        functionData.setTbDate(cdsTranH.getFastDate("TBDate_"));
        functionData.setSubject(cdsTranH.getString("Subject_"));
        functionData.setRemark(cdsTranH.getString("Remark_"));
        // Only amount is negated here (an OriAmount_ of 500 gives -500). amountHead, amountBody
        // and outAmount keep the stored sign, and the templates apply the minus to outAmount.
        functionData.setAmount(-1 * cdsTranH.getDouble("OriAmount_"));
        functionData.setAmountHead(cdsTranH.getDouble("OriAmount_"));
        functionData.setAmountBody(cdsTranB.getDouble("OriAmount_"));
        functionData.setObjCode(cdsTranH.getString("DeptCode_"));
        // If the customer lookup fails, the customer account and object code become empty and the
        // error is logged, so the voucher data is still returned.
        try {
            functionData.setAccCodeCus(TAppCusInfo.GetAccCode(handle, cdsTranH.getString("DeptCode_")));
            functionData.setCusObjCode(TAppCusInfo.GetObjCode(handle, cdsTranH.getString("DeptCode_")));
        } catch (DataValidateException | CusNotFindException e) {
            functionData.setAccCodeCus("");
            functionData.setCusObjCode("");
            log.error("{} -> error {}", cdsTranH, e.getMessage(), e);
        }
        // A blank AccCode_ falls back to the default counter account from AccBaseFactory.
        String accCode = cdsTranH.getString("AccCode_");
        if ("".equals(Utils.trim(accCode))) {
            accCode = AccBaseFactory.get(handle).ACC_5100_1030();
        }
        functionData.setAccCode(accCode);
        EntityOne<CusInfoEntity> Entity = EntityOne.open(handle, CusInfoEntity.class, cdsTranH.getString("DeptCode_"));
        // The customer's own rate wins, then the company tax setting. The rate stays 0 when
        // neither gives a value.
        double taxRate = 0;
        if (Entity.isPresent()) {
            taxRate = Entity.get().getTaxRate_();
        }
        if (taxRate == 0) {
            // 客户未设置税率时取公司税率设置
            String taxString = Application.getBean(TCAPTaxRateSetup.class).getValue(handle);
            if (!Utils.isEmpty(taxString)) {
                taxRate = Double.parseDouble(taxString);
            }
        }
        // A value above 1 is a percentage and becomes a fraction (13 to 0.13). Values of 1 or less
        // are left unchanged.
        if (taxRate > 1) {
            taxRate = Utils.roundTo(taxRate / 100, -4);
        }
        functionData.setTaxRate(taxRate);
        functionData.setOutAmount(cdsTranH.getDouble("OriAmount_"));
        return functionData;
    }

    /**
     * Gives the preset-rule factors: the document type name, the customer code, and the header and
     * body amounts.
     */
    public PresetFactorData presetFactorData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        PresetFactorData presetFactorData = new PresetFactorData();
        presetFactorData.setTbValue(getTB().name());
        presetFactorData.setCusValue(cdsTranH.getString("DeptCode_"));
        presetFactorData.setAmountHead(cdsTranH.getDouble("OriAmount_"));
        presetFactorData.setAmountBody(cdsTranB.getDouble("OriAmount_"));
        return presetFactorData;
    }

    public DataSet tableHead(IHandle handle, String tbNo) {
        EntityOne<Apdepth> aphOne = EntityOne.open(handle, Apdepth.class, tbNo);
        return aphOne.dataSet();
    }

    public DataSet tableBoby(IHandle handle, String tbNo) {
        EntityMany<Apdeptb> apbMany = EntityMany.open(handle, Apdeptb.class, tbNo);
        return apbMany.dataSet();
    }

    /**
     * Skips a missing header. Otherwise it writes the transfer flag and voucher number onto it.
     */
    public void rewriteBusinessStatus(IHandle handle, String tbNo, int toAcc, String toAccNo) {
        EntityOne<Apdepth> aphOne = EntityOne.open(handle, Apdepth.class, tbNo);
        if (aphOne.isPresent()) {
            aphOne.update(item -> {
                item.setToAcc_(toAcc);
                item.setToAccNo_(toAccNo);
            });
        }
    }

    /**
     * Automatic transfer is off by default, so TransferAccRB can report documents flagged with
     * ToAcc_ 1 as pending.
     */
    public boolean isAutomaticTransferDefault() {
        return false;
    }
}
