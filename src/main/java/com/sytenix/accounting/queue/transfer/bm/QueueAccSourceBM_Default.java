/*
 * Turns a transfer document into voucher data. tableHead and tableBoby load the header and lines
 * by document number, functionData copies header values and looked-up account codes into
 * FunctionBMData, and rewriteBusinessStatus records the transfer result on the header. getTemplate
 * posts the transferred amount once against the supplier account and once against the bank
 * account.
 */
package com.sytenix.accounting.queue.transfer.bm;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.charge.entity.Apdeptb;
import com.sytenix.charge.entity.Apdepth;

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
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.pdm.utils.PdmTools;

@Component
@Description("转账单生成待抛转业务凭证队列")
public class QueueAccSourceBM_Default extends QueueAccSource {

    private static final Logger log = LoggerFactory.getLogger(QueueAccSourceBM_Default.class);

    @Override
    public String getCode() {
        return "BM-Default";
    }

    @Override
    public String getGroup() {
        return Lang.as("转账单");
    }

    @Override
    public String getTitle() {
        return Lang.as("转账单");
    }

    @Override
    public TBType getTB() {
        return TBType.BM;
    }

    @Override
    public List<AccTranTemplate> getTemplate(IHandle handle) {
        List<AccTranTemplate> items = new ArrayList<>();
        String title = this.getTitle();

        // The two rows put {outAmount} in different amount positions, so a transfer of 500 gives
        // 500 on the {accCodeSup} line and 500 on the opposite side of the {accCodeBank} line.
        items.add(AccTranTemplate.of(title, "{accCodeSup}", "{outAmount}", "", ""));
        items.add(AccTranTemplate.of(title, "{accCodeBank}", "", "{outAmount}", "", ""));

        return items;
    }

    @Override
    public Map<String, String> getFields() {
        // The field list comes from FunctionBMData's @Data descriptions.
        return new FunctionBMData().gatherFieldDescriptions();
    }

    @Override
    public FunctionData functionData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        FunctionBMData functionData = new FunctionBMData();
        functionData.setTbNo(cdsTranH.getString("TBNo_"));
        functionData.setTbDate(cdsTranH.getFastDate("TBDate_"));
        functionData.setSubject(cdsTranH.getString("Subject_"));
        functionData.setRemark(cdsTranH.getString("Remark_"));
        functionData.setAmount(cdsTranH.getDouble("OriAmount_"));
        // The object code is the header's department code, and the same DeptCode_ drives the
        // supplier account lookup below.
        functionData.setObjCode(cdsTranH.getString("DeptCode_"));
        functionData.setAmountHead(cdsTranH.getDouble("OriAmount_"));
        // The body amount comes from the current line of cdsTranB; all other values come from the
        // header.
        functionData.setAmountBody(cdsTranB.getDouble("OriAmount_"));
        try {
            functionData.setAccCodeBank(FinanceTools.getBankAccCode(handle, cdsTranH.getString("BankName_")));
            functionData.setBankObjCode(FinanceTools.getBankObjCode(handle, cdsTranH.getString("BankName_")));
            functionData.setAccCodeSup(PdmTools.getAccCodeByCode(handle, cdsTranH.getString("DeptCode_")));
            functionData.setSupObjCode(PdmTools.getObjCodeByCode(handle, cdsTranH.getString("DeptCode_")));

        } catch (DataValidateException e) {
            functionData.setAccCodeBank("");
            functionData.setBankObjCode("");
            functionData.setAccCodeSup("");
            functionData.setSupObjCode("");

            log.error("{} -> error {}", cdsTranH, e.getMessage(), e);
        }

        // These are set after the try block, so the cash code and amount are filled whether or not
        // the lookups succeed.
        functionData.setCashCode(cdsTranH.getString("CashCode_"));
        functionData.setOutAmount(cdsTranH.getDouble("OriAmount_"));

        return functionData;
    }

    @Override
    public DataSet tableHead(IHandle handle, String tbNo) {
        EntityOne<Apdepth> aphOne = EntityOne.open(handle, Apdepth.class, tbNo);
        return aphOne.dataSet();
    }

    @Override
    public DataSet tableBoby(IHandle handle, String tbNo) {
        EntityMany<Apdeptb> apbMay = EntityMany.open(handle, Apdeptb.class, tbNo);
        return apbMay.dataSet();
    }

    @Override
    public void rewriteBusinessStatus(IHandle handle, String tbNo, int toAcc, String toAccNo) {
        EntityOne<Apdepth> aphOne = EntityOne.open(handle, Apdepth.class, tbNo);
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
        return false;
    }
}
