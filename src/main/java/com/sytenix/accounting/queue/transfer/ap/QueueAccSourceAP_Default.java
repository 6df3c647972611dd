/*
 * Builds voucher queue data for ordinary payment documents, whose two voucher lines pair a
 * supplier account with a bank account. Header and body rows are loaded by document number.
 * functionData resolves the supplier and bank codes into FunctionAPData, and presetFactorData
 * collects the values used for factor matching. getTemplate lays out the lines with {accCodeSup},
 * {accCodeBank} and {outAmount}, and getTempGroup adds template group names from a finance service
 * to the inherited ones. rewriteBusinessStatus stores the transfer result on the header.
 * TransferAccAP and TransferAccAPCP both choose this source by default.
 */
package com.sytenix.accounting.queue.transfer.ap;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.cash.entity.Apcashb;
import com.sytenix.cash.entity.Apcashh;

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
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.ScmTools;
import site.diteng.common.sign.FinanceServices;

@Component
@Description("付款单生成待抛转业务凭证队列")
public class QueueAccSourceAP_Default extends QueueAccSource {
    private static final Logger log = LoggerFactory.getLogger(QueueAccSourceAP_Default.class);

    @Override
    public String getCode() {
        // AP-Default separates this source from AP-Bill; both report TBType.AP, and getCRCP
        // returns the name of TBType.CP.
        return "AP-Default";
    }

    @Override
    public String getGroup() {
        return Lang.as("付款单");
    }

    @Override
    public String getTitle() {
        return Lang.as("付款单");
    }

    @Override
    public TBType getTB() {
        return TBType.AP;
    }

    @Override
    public String getCRCP() {
        return TBType.CP.name();
    }

    @Override
    public Map<String, String> getFields() {
        return new FunctionAPData().gatherFieldDescriptions();
    }

    @Override
    public List<AccTranTemplate> getTemplate(IHandle handle) {
        List<AccTranTemplate> items = new ArrayList<>();
        String title = getTitle();
        items.add(AccTranTemplate.of(title, "{accCodeSup}", "{outAmount}", "", ""));
        // Unlike the bill source, the second line uses the bank account resolved per document.
        // When the bank lookup fails, {accCodeBank} is therefore empty.
        items.add(AccTranTemplate.of(title, "{accCodeBank}", "", "{outAmount}", "", ""));
        return items;
    }

    @Override
    public FunctionData functionData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        FunctionAPData functionData = new FunctionAPData();
        functionData.setTbNo(cdsTranH.getString("TBNo_"));
        functionData.setTbDate(cdsTranH.getFastDate("TBDate_"));
        functionData.setSubject(cdsTranH.getString("Subject_"));
        functionData.setRemark(cdsTranH.getString("Remark_"));
        // Amount and amountHead both come from Amount_, while outAmount, the value the template
        // uses, comes from OriAmount_.
        functionData.setAmount(cdsTranH.getDouble("Amount_"));
        functionData.setObjCode(cdsTranH.getString("ObjCode_"));
        functionData.setAmountHead(cdsTranH.getDouble("Amount_"));
        // Only the body DataSet's current row supplies amountBody.
        functionData.setAmountBody(cdsTranB.getDouble("Amount_"));
        // 使用供应商管理单元中代码信息
        try {
            // All four lookups share one try block, so a failure in any of them blanks all four
            // codes together. For example, if the bank lookup fails after both supplier codes were
            // found, those supplier codes are cleared too. The document still becomes data, and
            // the error is only logged.
            functionData.setAccCodeSup(ScmTools.getAccCode(handle, cdsTranH.getString("ObjCode_")));
            functionData.setSupObjCode(ScmTools.getObjCode(handle, cdsTranH.getString("ObjCode_")));
            // Bank codes are keyed by the header's BankName_, the same value presetFactorData uses
            // as its bank factor.
            functionData.setAccCodeBank(FinanceTools.getBankAccCode(handle, cdsTranH.getString("BankName_")));
            functionData.setBankObjCode(FinanceTools.getBankObjCode(handle, cdsTranH.getString("BankName_")));
        } catch (DataValidateException | ServiceExecuteException | SupNotFindException e) {
            functionData.setAccCodeSup("");
            functionData.setSupObjCode("");
            functionData.setAccCodeBank("");
            functionData.setBankObjCode("");
            log.error("{} -> error {}", cdsTranH, e.getMessage(), e);
        }
        functionData.setOutAmount(cdsTranH.getDouble("OriAmount_"));
        functionData.setCashCode(cdsTranH.getString("CashCode_"));

        return functionData;
    }

    @Override
    public PresetFactorData presetFactorData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        PresetFactorData factorData = new PresetFactorData();

        factorData.setTbValue(this.getTB().name());

        factorData.setSupValue(cdsTranH.getString("ObjCode_"));
        factorData.setBankValue(cdsTranH.getString("BankName_"));
        factorData.setAmountBody(cdsTranB.getDouble("Amount_"));
        // The head amount here is OriAmount_, not the Amount_ that functionData uses.
        factorData.setAmountHead(cdsTranH.getDouble("OriAmount_"));

        EntityOne<SupInfoEntity> supinfo = EntityOne.open(handle, SupInfoEntity.class, cdsTranH.getString("ObjCode_"));
        // The supplier group is filled only when the supplier record exists. A missing supplier
        // leaves it unset without an error.
        if (supinfo.isPresent()) {
            factorData.setSupGroupValue_(supinfo.get().getObjType_());
        }
        return factorData;
    }

    @Override
    public Map<String, String> getTempGroup(IHandle handle) {
        // 默认凭证
        Map<String, String> tempGroup = super.getTempGroup(handle);
        // Calls the paid-download service locally with EnableAP_ set to true, then takes each
        // returned Name_ as both key and value.
        ServiceSign svr = FinanceServices.TAppTranAP.paidDownload.callLocal(handle, DataRow.of("EnableAP_", true));
        // On failure the inherited groups come back unchanged. A repeated name overwrites the same
        // key, so each name appears once.
        if (!svr.isFail()) {
            svr.dataOut().records().stream().forEach(item -> tempGroup.put(item.getString("Name_"), item.getString("Name_")));
        }
        return tempGroup;
    }

    @Override
    public DataSet tableHead(IHandle handle, String tbNo) {
        EntityOne<Apcashh> aphOne = EntityOne.open(handle, Apcashh.class, tbNo);
        return aphOne.dataSet();
    }

    @Override
    public DataSet tableBoby(IHandle handle, String tbNo) {
        EntityMany<Apcashb> apbOne = EntityMany.open(handle, Apcashb.class, tbNo);
        return apbOne.dataSet();
    }

    @Override
    public void rewriteBusinessStatus(IHandle handle, String tbNo, int toAcc, String toAccNo) {
        EntityOne<Apcashh> aphOne = EntityOne.open(handle, Apcashh.class, tbNo);
        // Nothing is written when no header exists for tbNo.
        if (aphOne.isPresent()) {
            aphOne.update(item -> {
                item.setToAcc_(toAcc);
                item.setToAccNo_(toAccNo);
            });
        }
    }

    @Override
    public boolean isAutomaticTransferDefault() {
        // Returns true, the opposite of QueueAccSourceAP_Bill.
        return true;
    }
}
