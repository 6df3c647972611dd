/*
 * Queue source that turns an office-supply charge document into a pending voucher, under code
 * AU-Default and document type AU. tableHead and tableBoby load the ChargeOfficeSupplyH head and
 * ChargeOfficeSupplyB lines by document number. functionData maps the head fields into a
 * FunctionAUData, and getTemplate supplies two voucher lines whose placeholders read that data.
 * rewriteBusinessStatus writes the transfer flag and voucher number back onto the head. Automatic
 * transfer is off by default.
 */
package com.sytenix.accounting.queue.transfer.au;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;

import com.sytenix.charge.entity.ChargeOfficeSupplyBEntity;
import com.sytenix.charge.entity.ChargeOfficeSupplyHEntity;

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
import site.diteng.common.admin.other.TBType;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.ScmTools;

@Component
@Description("物品入库单生成待抛转业务凭证队列")
public class QueueAccSourceAU_Default extends QueueAccSource {
    private static final Logger log = LoggerFactory.getLogger(QueueAccSourceAU_Default.class);

    public String getCode() {
        return "AU-Default";
    }

    public String getGroup() {
        return Lang.as("物品入库单");
    }

    @Override
    public String getTitle() {
        return Lang.as("物品入库单");
    }

    @Override
    public TBType getTB() {
        return TBType.AU;
    }

    @Override
    public String getCRCP() {
        // Returns the name of TBType.CP, a different type from the AU that getTB reports.
        return TBType.CP.name();
    }

    /**
     * Two voucher lines. The first has no account and {outAmount} in the first (debit) amount slot.
     * The second is on {accCodeSup} with {outAmount} in the second (credit) slot, as AF's template
     * credits the payable. Both lines therefore carry the same head value.
     */
    public List<AccTranTemplate> getTemplate(IHandle handle) {
        List<AccTranTemplate> items = new ArrayList<>();
        String title = this.getTitle();
        items.add(AccTranTemplate.of(title, "", "{outAmount}", "", "", ""));
        items.add(AccTranTemplate.of(title, "{accCodeSup}", "", "{outAmount}", "", ""));
        return items;
    }

    @Override
    public Map<String, String> getFields() {
        // The descriptions are taken from a fresh FunctionAUData with no values set, so no
        // document data can affect them.
        return new FunctionAUData().gatherFieldDescriptions();
    }

    public FunctionData functionData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        // The head total TOriAmount_ feeds amount, amountHead and outAmount alike, while
        // amountBody comes from the current line's OriAmount_. For example, a head total of 120.0
        // and a line of 40.0 give 120.0, 120.0, 120.0 and 40.0.
        double amount = cdsTranH.getDouble("TOriAmount_");
        FunctionAUData functionData = new FunctionAUData();
        functionData.setTbNo(cdsTranH.getString("TBNo_"));
        functionData.setTbDate(cdsTranH.getFastDate("TBDate_"));
        functionData.setSubject(cdsTranH.getString("Subject_"));
        functionData.setRemark(cdsTranH.getString("Remark_"));
        functionData.setAmount(amount);
        functionData.setAmountHead(amount);
        functionData.setAmountBody(cdsTranB.getDouble("OriAmount_"));
        // objCode and both supplier lookups below use the same SupCode_.
        functionData.setObjCode(cdsTranH.getString("SupCode_"));
        functionData.setAccCode(cdsTranH.getString("AccCode_"));
        // 供应商科目与对象，查不到供应商时置空
        try {
            // Both lookups share one try. If the second throws, the account already set by the
            // first is overwritten with an empty string as well. Exception types other than these
            // two propagate to the caller.
            functionData.setAccCodeSup(ScmTools.getAccCode(handle, cdsTranH.getString("SupCode_")));
            functionData.setSupObjCode(ScmTools.getObjCode(handle, cdsTranH.getString("SupCode_")));
        } catch (SupNotFindException | ServiceExecuteException e) {
            functionData.setAccCodeSup("");
            functionData.setSupObjCode("");
            // The whole head DataSet is logged. The exception is the extra last argument, so SLF4J
            // records its stack trace.
            log.error("{} -> error {}", cdsTranH, e.getMessage(), e);
        }
        functionData.setOutAmount(amount);
        return functionData;
    }

    public DataSet tableHead(IHandle handle, String tbNo) {
        EntityOne<ChargeOfficeSupplyHEntity> coshOne = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo);
        return coshOne.dataSet();
    }

    public DataSet tableBoby(IHandle handle, String tbNo) {
        // Loads the line rows that share this document number.
        EntityMany<ChargeOfficeSupplyBEntity> cosbMany = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, tbNo);
        return cosbMany.dataSet();
    }

    public void rewriteBusinessStatus(IHandle handle, String tbNo, int toAcc, String toAccNo) {
        EntityOne<ChargeOfficeSupplyHEntity> coshOne = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo);
        // A missing head is skipped without error, so an unknown tbNo changes nothing and reports
        // nothing.
        if (coshOne.isPresent()) {
            coshOne.update(item -> {
                item.setToAcc_(toAcc);
                item.setToAccNo_(toAccNo);
            });
        }
    }

    public boolean isAutomaticTransferDefault() {
        // TransferAccAU and TransferAccAUCP treat a flagged head as pending only when this
        // source's isAutomaticTransfer is false.
        return false;
    }
}
