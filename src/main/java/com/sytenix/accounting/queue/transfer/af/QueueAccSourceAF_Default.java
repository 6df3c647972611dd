/*
 * Turns an asset inbound document, with a WareAFH header and WareAFB body, into data for a pending
 * business voucher under the code "AF-Default" and document type AF. tableHead and tableBoby load
 * the header and body for a document number. functionData turns them into a FunctionAFData, and
 * the two voucher lines from getTemplate name that object's fields in braces.
 * rewriteBusinessStatus writes a transfer flag and voucher number back to the header.
 */
package com.sytenix.accounting.queue.transfer.af;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;

import com.sytenix.pa.entity.WareAFBEntity;
import com.sytenix.pa.entity.WareAFHEntity;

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
import site.diteng.common.admin.other.TBType;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.ScmTools;

@Component
@Description("资产进库单生成待抛转业务凭证队列")
public class QueueAccSourceAF_Default extends QueueAccSource {
    private static final Logger log = LoggerFactory.getLogger(QueueAccSourceAF_Default.class);

    public String getCode() {
        return "AF-Default";
    }

    public String getGroup() {
        return Lang.as("资产进库单");
    }

    @Override
    public String getTitle() {
        return Lang.as("资产进库单");
    }

    @Override
    public TBType getTB() {
        return TBType.AF;
    }

    /**
     * Returns the CP type name, while the AG source returns CR.
     */
    @Override
    public String getCRCP() {
        return TBType.CP.name();
    }

    /**
     * Both lines use the same {outAmount}: the fixed ACC_1100_ROOT account takes it in the third
     * argument, and the supplier account resolved into {accCodeSup} takes it in the fourth. A
     * document of 500 therefore puts 500 in each line.
     */
    public List<AccTranTemplate> getTemplate(IHandle handle) {
        List<AccTranTemplate> items = new ArrayList<>();
        var title = this.getTitle();
        items.add(AccTranTemplate.of(title, AccBaseFactory.get(handle).ACC_1100_ROOT(),
                "{outAmount}", "", "", ""));

        items.add(AccTranTemplate.of(title, "{accCodeSup}", "", "{outAmount}", "", ""));
        return items;
    }

    @Override
    public Map<String, String> getFields() {
        return new FunctionAFData().gatherFieldDescriptions();
    }

    /**
     * Header values come from the single header row, but amountBody reads OriAmount_ from
     * whichever body row is current, so cdsTranB must be positioned first. TOriAmount_ feeds
     * amount, amountHead and outAmount alike, and Remark_ feeds both subject and remark.
     */
    public FunctionData functionData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        var functionData = new FunctionAFData();
        functionData.setTbNo(cdsTranH.getString("TBNo_"));
        functionData.setTbDate(cdsTranH.getFastDate("TBDate_"));
        functionData.setSubject(cdsTranH.getString("Remark_"));
        functionData.setRemark(cdsTranH.getString("Remark_"));
        functionData.setAmount(cdsTranH.getDouble("TOriAmount_"));
        functionData.setObjCode(cdsTranH.getString("SupCode_"));
        functionData.setAmountHead(cdsTranH.getDouble("TOriAmount_"));
        functionData.setAmountBody(cdsTranB.getDouble("OriAmount_"));

        // If either lookup fails, both supplier codes are reset to empty, even when getAccCode
        // already succeeded, and the error is logged with the header. The data is still returned,
        // which leaves {accCodeSup} empty in the second template line.
        try {
            functionData.setAccCodeSup(ScmTools.getAccCode(handle, cdsTranH.getString("SupCode_")));
            functionData.setSupObjCode(ScmTools.getObjCode(handle, cdsTranH.getString("SupCode_")));
        } catch (SupNotFindException | ServiceExecuteException e) {
            functionData.setAccCodeSup("");
            functionData.setSupObjCode("");
            log.error("{} -> error {}", cdsTranH, e.getMessage(), e);
        }
        functionData.setOutAmount(cdsTranH.getDouble("TOriAmount_"));
        return functionData;
    }

    public DataSet tableHead(IHandle handle, String tbNo) {
        var afhOne = EntityOne.open(handle, WareAFHEntity.class, tbNo);
        return afhOne.dataSet();
    }

    /**
     * Returns every body row stored under tbNo as one DataSet.
     */
    public DataSet tableBoby(IHandle handle, String tbNo) {
        var afbMany = EntityMany.open(handle, WareAFBEntity.class, tbNo);
        return afbMany.dataSet();
    }

    /**
     * Does nothing when no header exists for tbNo; otherwise sets ToAcc_ and ToAccNo_ together in
     * one update call.
     */
    public void rewriteBusinessStatus(IHandle handle, String tbNo, int toAcc, String toAccNo) {
        var afhOne = EntityOne.open(handle, WareAFHEntity.class, tbNo);
        if (afhOne.isPresent()) {
            afhOne.update(item -> {
                item.setToAcc_(toAcc);
                item.setToAccNo_(toAccNo);
            });
        }
    }

    public boolean isAutomaticTransferDefault() {
        return false;
    }
}
