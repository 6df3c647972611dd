/*
 * Turns a payment document settled by bill into the data for a two-line voucher queue entry.
 * tableHead and tableBoby load the header and body rows by document number. functionData and
 * presetFactorData then turn those rows into placeholder values and matching factors, and
 * getTemplate names the placeholders each voucher line uses. Afterwards rewriteBusinessStatus
 * writes the transfer flag and voucher number back onto the header. TransferAccAP picks this
 * source instead of QueueAccSourceAP_Default when the header's bank name equals a bill type name,
 * and automatic transfer defaults to off here.
 */
package com.sytenix.accounting.queue.transfer.ap;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;

import com.sytenix.cash.entity.Apcashb;
import com.sytenix.cash.entity.Apcashh;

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
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.ScmTools;

@Component
@Description("付款单（票据）生成待抛转业务凭证队列")
public class QueueAccSourceAP_Bill extends QueueAccSource {
    private static final Logger log = LoggerFactory.getLogger(QueueAccSourceAP_Bill.class);

    @Override
    public String getCode() {
        // The AP-Bill code separates this source from AP-Default, which serves the same AP
        // document type.
        return "AP-Bill";
    }

    @Override
    public String getGroup() {
        return Lang.as("付款单");
    }

    @Override
    public String getTitle() {
        return Lang.as("付款单（票据）");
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
    public List<AccTranTemplate> getTemplate(IHandle handle) {
        List<AccTranTemplate> items = new ArrayList<>();
        String title = getTitle();
        // The first line uses the supplier account resolved in functionData, with {outAmount} in
        // the third argument. Both placeholders name fields of FunctionAPBillData.
        items.add(AccTranTemplate.of(title, "{accCodeSup}", "{outAmount}", "", ""));
        // The second line puts the same {outAmount} in the fourth argument, against the fixed root
        // account that AccBaseFactory returns for this handle. No per-document bank account is
        // looked up for bills.
        items.add(AccTranTemplate.of(title, AccBaseFactory.get(handle).ACC_1121_ROOT(), "", "{outAmount}", "", "", ""));
        return items;
    }

    @Override
    public Map<String, String> getFields() {
        return new FunctionAPBillData().gatherFieldDescriptions();
    }

    @Override
    public FunctionData functionData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        FunctionAPBillData functionData = new FunctionAPBillData();
        functionData.setTbNo(cdsTranH.getString("TBNo_"));
        functionData.setTbDate(cdsTranH.getFastDate("TBDate_"));
        functionData.setSubject(cdsTranH.getString("Subject_"));
        functionData.setRemark(cdsTranH.getString("Remark_"));
        // Amount and head amount come from the header's Amount_, while outAmount below comes from
        // OriAmount_. Of these, the template uses only outAmount.
        functionData.setAmount(cdsTranH.getDouble("Amount_"));
        functionData.setObjCode(cdsTranH.getString("ObjCode_"));
        functionData.setAmountHead(cdsTranH.getDouble("Amount_"));
        // Reads Amount_ from the body DataSet's current row, so the caller's row position decides
        // which body line this reflects.
        functionData.setAmountBody(cdsTranB.getDouble("Amount_"));
        // 使用供应商管理单元中代码信息
        try {
            // Both lookups share one try block. If the first throws, the second is skipped; if the
            // second throws after the first succeeded, the catch still blanks both. Either way the
            // two codes end up both resolved or both empty.
            functionData.setAccCodeSup(ScmTools.getAccCode(handle, cdsTranH.getString("ObjCode_")));
            functionData.setSupObjCode(ScmTools.getObjCode(handle, cdsTranH.getString("ObjCode_")));
        } catch (ServiceExecuteException | SupNotFindException e) {
            functionData.setAccCodeSup("");
            functionData.setSupObjCode("");
            // The error is only logged. The voucher data is still built with empty supplier codes
            // instead of the call failing.
            log.error("{} -> error {}", cdsTranH, e.getMessage(), e);
        }

        functionData.setOutAmount(cdsTranH.getDouble("OriAmount_"));
        functionData.setCashCode(cdsTranH.getString("CashCode_"));

        return functionData;

    }

    @Override
    public PresetFactorData presetFactorData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        PresetFactorData presetFactorData = new PresetFactorData();

        presetFactorData.setTbValue(this.getTB().name());

        presetFactorData.setSupValue(cdsTranH.getString("ObjCode_"));
        presetFactorData.setBankValue(cdsTranH.getString("BankName_"));
        presetFactorData.setAmountBody(cdsTranB.getDouble("Amount_"));
        // The head amount here is OriAmount_, whereas functionData sets its head amount from
        // Amount_.
        presetFactorData.setAmountHead(cdsTranH.getDouble("OriAmount_"));

        EntityOne<SupInfoEntity> supinfo = EntityOne.open(handle, SupInfoEntity.class, cdsTranH.getString("ObjCode_"));
        // The supplier group is set only when a supplier record exists for ObjCode_. Otherwise it
        // stays unset and no exception is raised.
        if (supinfo.isPresent()) {
            presetFactorData.setSupGroupValue_(supinfo.get().getObjType_());
        }
        return presetFactorData;
    }

    @Override
    public DataSet tableHead(IHandle handle, String tbNo) {
        // Looks up the header with tbNo as its key, while tableBoby loads the body rows for the
        // same number through EntityMany.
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
        // A missing header is skipped silently instead of raising an error.
        if (aphOne.isPresent()) {
            aphOne.update(item -> {
                item.setToAcc_(toAcc);
                item.setToAccNo_(toAccNo);
            });
        }
    }

    @Override
    public boolean isAutomaticTransferDefault() {
        // Returns false, the opposite of QueueAccSourceAP_Default.
        return false;
    }
}
