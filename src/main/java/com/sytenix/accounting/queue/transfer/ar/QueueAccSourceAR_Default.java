/*
 * Queues ordinary receipts for transfer into business vouchers; TransferAccAR and TransferAccARCR
 * use it by default, whenever the header's BankName_ is not a bill type name. tableHead and
 * tableBoby load the Arcashh header and Arcashb details by document number. functionData resolves
 * bank and customer accounts from those data sets, presetFactorData gives the matching factors,
 * and getTemplate pairs the bank account with the customer account for the same {outAmount}.
 * rewriteBusinessStatus records the transfer flag and voucher number on the header afterwards, and
 * getTempGroup adds the names returned by the paidDownload service to the template groups.
 */
package com.sytenix.accounting.queue.transfer.ar;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.cash.entity.Arcashb;
import com.sytenix.cash.entity.Arcashh;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.queue.AccTranTemplate;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.FunctionData;
import site.diteng.common.accounting.queue.transfer.PresetFactorData;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.crm.services.TAppCusInfo;
import site.diteng.common.sign.FinanceServices;

/**
 * 普通收款单
 */
@Component
@Description("收款单生成待抛转业务凭证队列")
public class QueueAccSourceAR_Default extends QueueAccSource {
    private static final Logger log = LoggerFactory.getLogger(QueueAccSourceAR_Default.class);

    public String getCode() {
        return "AR-Default";
    }

    public String getGroup() {
        return Lang.as("收款单");
    }

    @Override
    public String getTitle() {
        return Lang.as("收款单");
    }

    @Override
    public TBType getTB() {
        return TBType.AR;
    }

    @Override
    public String getCRCP() {
        return TBType.CR.name();
    }

    public List<AccTranTemplate> getTemplate(IHandle handle) {
        List<AccTranTemplate> items = new ArrayList<AccTranTemplate>();
        var title = getTitle();

        // Both lines carry {outAmount}, in different amount positions. The first goes under the
        // bank account looked up from BankName_, the second under the customer account.
        items.add(AccTranTemplate.of(title, "{accCodeBank}", "{outAmount}", "", ""));
        items.add(AccTranTemplate.of(title, "{accCodeCus}", "", "{outAmount}", ""));
        return items;
    }

    @Override
    public Map<String, String> getFields() {
        // Descriptions come from FunctionARData, so template placeholders must match its fields.
        return new FunctionARData().gatherFieldDescriptions();
    }

    public FunctionData functionData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        FunctionARData functionData = new FunctionARData();
        functionData.setTbNo(cdsTranH.getString("TBNo_"));
        functionData.setTbDate(cdsTranH.getFastDate("TBDate_"));
        functionData.setSubject(cdsTranH.getString("Subject_"));
        functionData.setRemark(cdsTranH.getString("Remark_"));
        functionData.setAmount(cdsTranH.getDouble("Amount_"));
        functionData.setObjCode(cdsTranH.getString("ObjCode_"));

        // bankAmount and amountHead take the header's Amount_, while outAmount below takes
        // OriAmount_; with Amount_ 500 and OriAmount_ 480, the template posts 480.
        functionData.setBankAmount(cdsTranH.getDouble("Amount_"));
        functionData.setAmountHead(cdsTranH.getDouble("Amount_"));
        functionData.setAmountBody(cdsTranB.getDouble("Amount_"));

        try {
            functionData.setAccCodeBank(FinanceTools.getBankAccCode(handle, cdsTranH.getString("BankName_")));
            functionData.setBankObjCode(FinanceTools.getBankObjCode(handle, cdsTranH.getString("BankName_")));
            functionData.setAccCodeCus(TAppCusInfo.GetAccCode(handle, cdsTranH.getString("ObjCode_")));
            functionData.setCusObjCode(TAppCusInfo.GetObjCode(handle, cdsTranH.getString("ObjCode_")));
        } catch (DataValidateException | CusNotFindException e) {
            functionData.setAccCodeBank("");
            functionData.setBankObjCode("");
            functionData.setAccCodeCus("");
            functionData.setCusObjCode("");
            log.error("{} -> error {}", cdsTranH, e.getMessage(), e);
        }
        functionData.setOutAmount(cdsTranH.getDouble("OriAmount_"));
        functionData.setCashCode(cdsTranH.getString("CashCode_"));

        return functionData;
    }

    public PresetFactorData presetFactorData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        PresetFactorData factorData = new PresetFactorData();
        factorData.setTbValue(this.getTB().name());
        factorData.setCusValue(cdsTranH.getString("ObjCode_"));
        factorData.setBankValue(cdsTranH.getString("BankName_"));
        // amountHead here comes from OriAmount_, not from Amount_ as in functionData.
        factorData.setAmountHead(cdsTranH.getDouble("OriAmount_"));
        factorData.setAmountBody(cdsTranB.getDouble("Amount_"));

        return factorData;
    }

    public DataSet tableHead(IHandle handle, String tbNo) {
        // 应收款单主档
        EntityOne<Arcashh> arhOne = EntityOne.open(handle, Arcashh.class, tbNo);
        return arhOne.dataSet();
    }

    public DataSet tableBoby(IHandle handle, String tbNo) {
        // 应收款单明细档
        EntityMany<Arcashb> arbMany = EntityMany.open(handle, Arcashb.class, tbNo);
        return arbMany.dataSet();
    }

    @Override
    public Map<String, String> getTempGroup(IHandle handle) {
        // Starts from the superclass's groups and adds each Name_ returned by the paidDownload
        // service called with EnableAR_ true, using the name as both key and value. A repeated
        // name keeps one entry, and a failed call leaves the base groups unchanged.
        Map<String, String> tempGroup = super.getTempGroup(handle);
        // 应收附加费用
        ServiceSign svr = FinanceServices.TAppTranAP.paidDownload.callLocal(handle,
                DataRow.of("EnableAR_", true));
        if (!svr.isFail()) {
            svr.dataOut().records().stream().forEach(item -> {
                tempGroup.put(item.getString("Name_"), item.getString("Name_"));
            });
        }
        return tempGroup;
    }

    public void rewriteBusinessStatus(IHandle handle, String tbNo, int toAcc, String toAccNo) {
        EntityOne<Arcashh> arhOne = EntityOne.open(handle, Arcashh.class, tbNo);
        // When no header exists for tbNo, nothing is written.
        if (arhOne.isPresent()) {
            arhOne.update(item -> {
                item.setToAcc_(toAcc);
                item.setToAccNo_(toAccNo);
            });
        }
    }

    public boolean isAutomaticTransferDefault() {
        // Ordinary receipts default to automatic transfer, unlike the bill source.
        return true;
    }

}
