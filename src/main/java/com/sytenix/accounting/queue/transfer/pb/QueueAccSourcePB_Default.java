/*
 * Turns a PB document into the data that fills voucher templates for the accounting transfer
 * queue. The caller loads the head and body with tableHead and tableBoby, then builds template
 * values with functionData and matching factors with presetFactorData. After a voucher is made,
 * rewriteBusinessStatus writes the result back to the head. Each step reads OriAmount_ and
 * DeptCode_ from the head, and DeptCode_ serves as the supplier code.
 */
package com.sytenix.accounting.queue.transfer.pb;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;

import com.sytenix.accounting.queue.transfer.pa.FunctionPAData;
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
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.ScmTools;

@Component
@Description("应付减少调整单生成待抛转业务凭证队列")
public class QueueAccSourcePB_Default extends QueueAccSource {
    private static final Logger log = LoggerFactory.getLogger(QueueAccSourcePB_Default.class);

    @Override
    public String getCode() {
        return "PB-Default";
    }

    @Override
    public String getGroup() {
        return Lang.as("应付减少");
    }

    @Override
    public String getTitle() {
        return Lang.as("应付减少");
    }

    @Override
    public TBType getTB() {
        return TBType.PB;
    }

    @Override
    public String getCRCP() {
        return TBType.CP.name();
    }

    @Override
    public List<AccTranTemplate> getTemplate(IHandle iHandle) {
        List<AccTranTemplate> items = new ArrayList<>();
        String title = getTitle();
        items.add(AccTranTemplate.of(title, "{accCode}", "=-{outAmount}/(1+{taxRate})", "", "", ""));
        items.add(AccTranTemplate.of(title, AccBaseFactory.get(iHandle).ACC_2221_01_ROOT(), "=-{outAmount}/(1+{taxRate})*{taxRate}", "", "", ""));
        items.add(AccTranTemplate.of(title, "{accCodeSup}", "", "-{outAmount}", "", ""));
        return items;
    }

    @Override
    public Map<String, String> getFields() {
        return new FunctionPBData().gatherFieldDescriptions();
    }

    @Override
    public FunctionData functionData(IHandle iHandle, DataSet cdsTranH, DataSet cdsTranB) {
        // If the AP module is disabled, the method returns null and no template data is produced.
        if (!FinanceTools.isEnable(iHandle, BusinessModuleImpl.AP)) {
            return null;
        }

        FunctionPAData functionData = new FunctionPAData();
        functionData.setTbNo(cdsTranH.getString("TBNo_"));
        functionData.setTbDate(cdsTranH.getFastDate("TBDate_"));
        functionData.setSubject(cdsTranH.getString("Subject_"));
        functionData.setRemark(cdsTranH.getString("Remark_"));
        functionData.setAmount(cdsTranH.getDouble("OriAmount_"));
        functionData.setObjCode(cdsTranH.getString("DeptCode_"));
        functionData.setAmountHead(cdsTranH.getDouble("OriAmount_"));
        functionData.setAmountBody(cdsTranB.getDouble("OriAmount_"));
        // If the supplier lookup fails, both codes are set blank and the error is logged, so the
        // document still yields data instead of throwing.
        try {
            functionData.setAccCodeSup(ScmTools.getAccCode(iHandle, cdsTranH.getString("DeptCode_")));
            functionData.setSupObjCode(ScmTools.getObjCode(iHandle, cdsTranH.getString("DeptCode_")));
        } catch (SupNotFindException | ServiceExecuteException e) {
            functionData.setAccCodeSup("");
            functionData.setSupObjCode("");
            log.error("{} -> error {}", cdsTranH, e.getMessage(), e);
        }
        String accCode = cdsTranH.getString("AccCode_");
        // A blank or whitespace-only AccCode_ falls back to the base ACC_5200_1010 account.
        if ("".equals(Utils.trim(accCode))) {
            accCode = AccBaseFactory.get(iHandle).ACC_5200_1010();
        }
        functionData.setAccCode(accCode);

        // The tax rate comes from the supplier record first. A zero or missing rate falls back to
        // the corporate AP tax setting, and it stays 0 if that setting is empty.
        EntityOne<SupInfoEntity> entity = EntityOne.open(iHandle, SupInfoEntity.class, cdsTranH.getString("DeptCode_"));
        double taxRate = 0D;
        if (entity.isPresent()) {
            taxRate = entity.get().getTaxRate_();
        }
        if (taxRate == 0D) {
            var taxString = Application.getBean(TCAPTaxRateSetup.class).getValue(iHandle);
            if (!Utils.isEmpty(taxString)) {
                // A non-numeric setting value throws NumberFormatException out of this method.
                taxRate = Double.parseDouble(taxString);
            }
        }
        // Values above 1 are taken as percentages, so 13 becomes 0.13. A value of exactly 1 is
        // left unchanged.
        if (taxRate > 1D) {
            taxRate = Utils.roundTo(taxRate / 100, -4);
        }
        functionData.setTaxRate(taxRate);
        // The amount comes from the head's OriAmount_, the same value as amount and amountHead.
        functionData.setOutAmount(cdsTranH.getDouble("OriAmount_"));
        return functionData;
    }

    @Override
    public PresetFactorData presetFactorData(IHandle iHandle, DataSet cdsTranH,
                                             DataSet cdsTranB) {
        // These factors identify the document type, supplier and head and body amounts. Presumably
        // they are used to choose among preset rules.
        PresetFactorData presetFactorData = new PresetFactorData();
        presetFactorData.setTbValue(getTB().name());
        presetFactorData.setSupValue(cdsTranH.getString("DeptCode_"));
        presetFactorData.setAmountHead(cdsTranH.getDouble("OriAmount_"));
        presetFactorData.setAmountBody(cdsTranB.getDouble("OriAmount_"));
        return presetFactorData;
    }

    @Override
    public DataSet tableHead(IHandle iHandle, String tbNo) {
        EntityOne<Apdepth> aphOne = EntityOne.open(iHandle, Apdepth.class, tbNo);
        return aphOne.dataSet();
    }

    @Override
    public DataSet tableBoby(IHandle iHandle, String tbNo) {
        EntityMany<Apdeptb> apbMany = EntityMany.open(iHandle, Apdeptb.class, tbNo);
        return apbMany.dataSet();
    }

    @Override
    public void rewriteBusinessStatus(IHandle iHandle, String tbNo, int toAcc, String toAccNo) {
        EntityOne<Apdepth> aphOne = EntityOne.open(iHandle, Apdepth.class, tbNo);
        if (aphOne.isPresent()) {
            aphOne.update(item -> {
                item.setToAcc_(toAcc);
                item.setToAccNo_(toAccNo);
            });
        }
    }

    @Override
    public boolean isAutomaticTransferDefault() {
        return false;
    }
}
