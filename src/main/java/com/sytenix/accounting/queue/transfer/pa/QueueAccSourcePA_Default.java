/*
 * Turns a payable increase adjustment into the data for a pending business voucher. It reads the
 * same Apdepth header and Apdeptb lines as the expense source, but treats the header's DeptCode_
 * as a supplier code. From that code it looks up the supplier's account code, object code and tax
 * rate, and it splits the amount into a net part, a tax part and the full payable. Once a voucher
 * exists, rewriteBusinessStatus writes the transfer flag and voucher number back to the header.
 */
package com.sytenix.accounting.queue.transfer.pa;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;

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
@Description(value = "应付增加调整单生成待抛转业务凭证队列")
public class QueueAccSourcePA_Default extends QueueAccSource {

    private static final Logger log = LoggerFactory.getLogger(QueueAccSourcePA_Default.class);

    @Override
    public String getCode() {
        return "PA-Default";
    }

    @Override
    public String getGroup() {
        return Lang.as("应付增加");
    }

    @Override
    public String getTitle() {
        return Lang.as("应付增加");
    }

    @Override
    public TBType getTB() {
        return TBType.PA;
    }

    @Override
    public String getCRCP() {
        return TBType.CP.name();
    }

    @Override
    public List<AccTranTemplate> getTemplate(IHandle handle) {
        List<AccTranTemplate> items = new ArrayList<>();
        String title = getTitle();

        // With outAmount 113 and taxRate 0.13, the net row gets 113/1.13 = 100 and the tax row
        // gets 100*0.13 = 13. Together they equal the 113 placed in the other amount column for
        // the supplier account, so the voucher balances.
        items.add(AccTranTemplate.of(title, "{accCode}", "={outAmount}/(1+{taxRate})", "", "", ""));
        items.add(AccTranTemplate.of(title, AccBaseFactory.get(handle).ACC_2221_01_ROOT(), "={outAmount}/(1+{taxRate})*{taxRate}", "", "", ""));
        items.add(AccTranTemplate.of(title, "{accCodeSup}", "", "{outAmount}", "", ""));

        return items;
    }

    @Override
    public Map<String, String> getFields() {
       return new FunctionPAData().gatherFieldDescriptions();
    }

    @Override
    public FunctionData functionData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        // Returns null while the payables module is off, so callers must handle a missing result.
        if (!FinanceTools.isEnable(handle, BusinessModuleImpl.AP)) {
            return null;
        }

        FunctionPAData functionData = new FunctionPAData();
        functionData.setTbNo(cdsTranH.getString("TBNo_"));
        functionData.setTbDate(cdsTranH.getFastDate("TBDate_"));
        // Unlike the expense source, subject and remark are read from the header row.
        functionData.setSubject(cdsTranH.getString("Subject_"));
        functionData.setRemark(cdsTranH.getString("Remark_"));
        functionData.setAmount(cdsTranH.getDouble("OriAmount_"));
        functionData.setObjCode(cdsTranH.getString("DeptCode_"));
        functionData.setAmountHead(cdsTranH.getDouble("OriAmount_"));
        functionData.setAmountBody(cdsTranB.getDouble("OriAmount_"));

        try {
            // If the supplier lookup fails, both supplier fields become empty strings and the
            // error is only logged, so a record is still produced.
            functionData.setAccCodeSup(ScmTools.getAccCode(handle, cdsTranH.getString("DeptCode_")));
            functionData.setSupObjCode(ScmTools.getObjCode(handle, cdsTranH.getString("DeptCode_")));
        } catch (SupNotFindException | ServiceExecuteException e) {
            functionData.setAccCodeSup("");
            functionData.setSupObjCode("");
            log.error("{} -> error {}", cdsTranH, e.getMessage(), e);
        }

        String accCode = cdsTranH.getString("AccCode_");
        // A blank account code falls back to the configured default account.
        if ("".equals(Utils.trim(accCode))) {
            accCode = AccBaseFactory.get(handle).ACC_5200_1010();
        }
        functionData.setAccCode(accCode);

        // 获取供应商信息
        EntityOne<SupInfoEntity> entity = EntityOne.open(handle, SupInfoEntity.class, cdsTranH.getString("DeptCode_"));

        // The rate comes from the supplier record first. A zero or missing rate falls back to the
        // company payable tax setting, and stays 0 if that setting is empty.
        double taxRate = 0;
        if (entity.isPresent()) {
            taxRate = entity.get().getTaxRate_();
        }

        if (taxRate == 0) {
            String taxString = Application.getBean(TCAPTaxRateSetup.class).getValue(handle);
            if (!Utils.isEmpty(taxString)) {
                // A setting that is not a number makes parseDouble throw NumberFormatException out
                // of this method.
                taxRate = Double.parseDouble(taxString);
            }
        }
        // Values above 1 are treated as percentages, so 13 becomes 0.13. A rate of exactly 1 is
        // kept as is.
        if (taxRate > 1) {
            taxRate = Utils.roundTo(taxRate / 100, -4);
        }
        functionData.setTaxRate(taxRate);

        // 金额
        functionData.setOutAmount(cdsTranH.getDouble("OriAmount_"));

        return functionData;
    }

    @Override
    public PresetFactorData presetFactorData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        // Gives the preset the document type, the supplier code from DeptCode_, and both the
        // header and line amounts.
        PresetFactorData presetFactorData = new PresetFactorData();

        presetFactorData.setTbValue(getTB().name());
        presetFactorData.setSupValue(cdsTranH.getString("DeptCode_"));
        presetFactorData.setAmountHead(cdsTranH.getDouble("OriAmount_"));
        presetFactorData.setAmountBody(cdsTranB.getDouble("OriAmount_"));
        return presetFactorData;
    }

    @Override
    public DataSet tableHead(IHandle handle, String tbNo) {
        EntityOne<Apdepth> aphOne = EntityOne.open(handle, Apdepth.class, tbNo);
        return aphOne.dataSet();
    }

    @Override
    public DataSet tableBoby(IHandle handle, String tbNo) {
        EntityMany<Apdeptb> apdMany = EntityMany.open(handle, Apdeptb.class, tbNo);
        return apdMany.dataSet();
    }

    @Override
    public boolean isAutomaticTransferDefault() {
        return false;
    }

    @Override
    public void rewriteBusinessStatus(IHandle handle, String tbNo, int toAcc, String toAccNo) {
        // A missing header makes this a no-op.
        EntityOne<Apdepth> aphOne = EntityOne.open(handle, Apdepth.class, tbNo);
        if (aphOne.isPresent()) {
            aphOne.update(item -> {
                item.setToAcc_(toAcc);
                item.setToAccNo_(toAccNo);
            });
        }
    }
}
