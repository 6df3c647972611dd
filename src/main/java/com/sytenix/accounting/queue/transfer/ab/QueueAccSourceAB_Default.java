/*
 * Queue source that turns a purchase receipt (TBType.AB) into accounting voucher input. tableHead
 * and tableBoby load the header and body rows by document number. functionData and
 * presetFactorData map those rows into the values that the getTemplate formulas and the preset
 * factors use. rewriteBusinessStatus writes the transfer flag and voucher number back onto the
 * header. Automatic transfer is off by default.
 */
package com.sytenix.accounting.queue.transfer.ab;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;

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
import site.diteng.common.admin.other.TBType;
import site.diteng.common.pur.entity.Trana2b;
import site.diteng.common.pur.entity.Trana2h;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.ScmTools;
import site.diteng.common.sign.FinanceServices;

@Component
@Description(value = "进货单生成待抛转业务凭证队列")
public class QueueAccSourceAB_Default extends QueueAccSource {
    private static final Logger log = LoggerFactory.getLogger(QueueAccSourceAB_Default.class);

    @Override
    public String getCode() {
        return "AB-Default";
    }

    @Override
    public String getGroup() {
        return Lang.as("进货单");
    }

    @Override
    public String getTitle() {
        return Lang.as("进货单");
    }

    @Override
    public TBType getTB() {
        return TBType.AB;
    }

    @Override
    public String getCRCP() {
        return TBType.CP.name();
    }

    @Override
    public List<AccTranTemplate> getTemplate(IHandle handle) {
        // Three lines that balance. With toriAmount 113 and taxRate 0.13, the first debit is
        // 113/1.13 = 100, the tax debit is 100*0.13 = 13, and the credit is 113. The formulas
        // treat taxRate as a fraction.
        List<AccTranTemplate> items = new ArrayList<>();
        String title = this.getTitle();
        // 借：采购额
        items.add(AccTranTemplate.of(title, AccBaseFactory.get(handle).ACC_1403_ROOT(), "={toriAmount}/(1+{taxRate})", "", "", ""));
        // 借：进项税
        items.add(AccTranTemplate.of(title, AccBaseFactory.get(handle).ACC_2221_01_ROOT(), "={toriAmount}/(1+{taxRate})*{taxRate}", "", "", ""));
        // 贷：供应商金额
        items.add(AccTranTemplate.of(title, "{accCodeSup}", "", "{toriAmount}", "", ""));
        return items;
    }

    @Override
    public Map<String, String> getFields() {
        // A throwaway instance is used only to read the field labels, so the keys match the
        // placeholders available to the templates.
        return new FunctionABData().gatherFieldDescriptions();
    }

    @Override
    public Map<String, String> getTempGroup(IHandle handle) {
        // Keeps the groups from the parent and adds each receive/dispatch code with its name. A
        // code already in the map is overwritten by the service's name. If the service call fails,
        // only the parent's groups are returned.
        Map<String, String> tempGroup = super.getTempGroup(handle);

        ServiceSign svr = FinanceServices.SvrReceiveDispatch.search.callLocal(handle, new DataRow());
        if (!svr.isFail()) {
            svr.dataOut().records().forEach(item -> {
                tempGroup.put(item.getString("code_"), item.getString("name_"));
            });
        }
        return tempGroup;
    }

    @Override
    public FunctionData functionData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        FunctionABData functionData = new FunctionABData();
        // Subject and remark both take Remark_. Amount and amountHead both take Amount_.
        functionData.setTbNo(cdsTranH.getString("TBNo_"));
        functionData.setTbDate(cdsTranH.getFastDate("TBDate_"));
        functionData.setSubject(cdsTranH.getString("Remark_"));
        functionData.setRemark(cdsTranH.getString("Remark_"));
        functionData.setAmount(cdsTranH.getDouble("Amount_"));
        functionData.setObjCode(cdsTranH.getString("SupCode_"));
        functionData.setAmountHead(cdsTranH.getDouble("Amount_"));
        // The body amount is read from cdsTranB's current row only, not summed over its rows.
        functionData.setAmountBody(cdsTranB.getDouble("OriAmount_"));
        try {
            // If the supplier lookup fails, both codes become empty strings and the error is
            // logged. The {accCodeSup} credit line then resolves to an empty account code instead
            // of aborting.
            functionData.setAccCodeSup(ScmTools.getAccCode(handle, cdsTranH.getString("SupCode_")));
            functionData.setSupObjCode(ScmTools.getObjCode(handle, cdsTranH.getString("SupCode_")));
        } catch (ServiceExecuteException | SupNotFindException e) {
            functionData.setAccCodeSup("");
            functionData.setSupObjCode("");
            log.error("{} -> error {}", cdsTranH, e.getMessage(), e);
        }
        // toriAmount comes from TOriAmount_, not from Amount_ or BoxAmount_.
        functionData.setToriAmount(cdsTranH.getDouble("TOriAmount_"));
        functionData.setTaxRate(cdsTranH.getDouble("TaxRate_"));
        functionData.setTax(cdsTranH.getDouble("Tax_"));
        return functionData;
    }

    @Override
    public PresetFactorData presetFactorData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        // Unlike functionData, the head amount here comes from TOriAmount_. The class value is the
        // body row's part code.
        PresetFactorData data = new PresetFactorData();
        data.setTbValue(this.getTB().name());
        data.setSupValue(cdsTranH.getString("SupCode_"));
        data.setAmountHead(cdsTranH.getDouble("TOriAmount_"));
        data.setClassValue(cdsTranB.getString("PartCode_"));
        data.setAmountBody(cdsTranB.getDouble("OriAmount_"));
        data.setNum(cdsTranB.getDouble("Num_"));
        return data;
    }

    @Override
    public DataSet tableHead(IHandle handle, String tbNo) {
        EntityOne<Trana2h> a2hOne = EntityOne.open(handle, Trana2h.class, tbNo);
        return a2hOne.dataSet();
    }

    @Override
    public DataSet tableBoby(IHandle handle, String tbNo) {
        EntityMany<Trana2b> a2bMany = EntityMany.open(handle, Trana2b.class, tbNo);
        return a2bMany.dataSet();
    }

    @Override
    public void rewriteBusinessStatus(IHandle handle, String tbNo, int toAcc, String toAccNo) {
        // A missing header is a silent no-op, so the status write-back does nothing for an unknown
        // tbNo.
        EntityOne<Trana2h> a2hOne = EntityOne.open(handle, Trana2h.class, tbNo);
        if (a2hOne.isPresent()) {
            a2hOne.update(item -> {
                item.setToAcc_(toAcc);
                item.setToAccNo_(toAccNo);
            });
        }
    }

    @Override
    public boolean isAutomaticTransferDefault() {
        // Off by default. TransferAccAB and TransferAccABCP consult isAutomaticTransfer when
        // deciding whether a receipt still needs a manual transfer.
        return false;
    }

}
