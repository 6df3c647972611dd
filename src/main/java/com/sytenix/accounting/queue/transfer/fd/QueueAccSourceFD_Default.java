/*
 * Builds the accounting-voucher queue source with code "FD-Default" for TBType.FD. tableHead,
 * tableBoby and rewriteBusinessStatus each reopen one TBCostTotalEntity record, keyed by a
 * year-month and a type cut out of the document number. The head becomes a one-row DataSet, the
 * body is the entity's own DataSet, and the write-back sets the transfer flag and voucher number.
 * functionData and presetFactorData read Amount_, TBDate_ and TBNo_ under the same names tableHead
 * writes, plus amount_ and part_code_ from the body row.
 */
package com.sytenix.accounting.queue.transfer.fd;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.EntityOne;

import com.sytenix.trade.entity.TBCostTotalEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.queue.AccTranTemplate;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.FunctionData;
import site.diteng.common.accounting.queue.transfer.PresetFactorData;
import site.diteng.common.admin.other.TBType;

@Description("结转生产成本生成待抛转业务凭证队列")
@Component
public class QueueAccSourceFD_Default extends QueueAccSource {

    @Override
    public String getCode() {
        return "FD-Default";
    }

    @Override
    public String getGroup() {
        return Lang.as("结转生产成本");
    }

    @Override
    public String getTitle() {
        return Lang.as("结转生产成本");
    }

    @Override
    public TBType getTB() {
        return TBType.FD;
    }

    @Override
    public String getCRCP() {
        return null;
    }

    @Override
    public List<AccTranTemplate> getTemplate(IHandle handle) {
        List<AccTranTemplate> items = new ArrayList<>();
        String title = getTitle();
        // Both template lines share the title; the {amount} placeholder sits in the third argument
        // of the first line and the fourth argument of the second, so both lines refer to the same
        // amount value.
        items.add(AccTranTemplate.of(title, "", "{amount}", "", "", ""));
        items.add(AccTranTemplate.of(title, "", "", "{amount}", "", ""));
        return items;
    }

    @Override
    public Map<String, String> getFields() {
        return new FunctionData().gatherFieldDescriptions();
    }

    @Override
    public FunctionData functionData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        FunctionData functionData = new FunctionData();
        String title = getTitle();
        functionData.setTbNo(cdsTranH.getString("TBNo_"));
        functionData.setTbDate(cdsTranH.getFastDate("TBDate_"));
        functionData.setSubject(title);
        functionData.setRemark(title);
        // Amount and AmountHead both come from the head's Amount_ total, while AmountBody comes
        // from the body row's lower-case amount_ field.
        functionData.setAmount(cdsTranH.getDouble("Amount_"));
        functionData.setAmountHead(cdsTranH.getDouble("Amount_"));
        functionData.setAmountBody(cdsTranB.getDouble("amount_"));
        return functionData;
    }

    @Override
    public PresetFactorData presetFactorData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        PresetFactorData data = new PresetFactorData();
        data.setTbValue(this.getTB().name());
        // The class value is taken from each body row's part_code_, while the TB value is always
        // the enum name "FD".
        data.setClassValue(cdsTranB.getString("part_code_"));
        data.setAmountHead(cdsTranH.getDouble("Amount_"));
        data.setAmountBody(cdsTranB.getDouble("amount_"));
        return data;
    }

    @Override
    public DataSet tableHead(IHandle handle, String tbNo) {
        // 从单号中拆出年月与单别
        String ym = tbNo.substring(4);
        // The number needs at least four characters or substring throws; for example, "ABFD202405"
        // gives tb "FD" and ym "202405", and the same ym is parsed as a Datetime for the month-end
        // TBDate_.
        String tb = tbNo.substring(2, 4);
        EntityOne<TBCostTotalEntity> entity = EntityOne.open(handle, TBCostTotalEntity.class, new String[]{ym, tb});
        TBCostTotalEntity item = entity.get();
        DataSet data = new DataSet();
        data.append();
        data.setValue("Amount_", item.getCost_amount_());
        data.setValue("TBDate_", new Datetime(ym).toMonthEof());
        data.setValue("TBNo_", tbNo);
        return data;
    }

    @Override
    public DataSet tableBoby(IHandle handle, String tbNo) {
        // 从单号中拆出年月与单别
        String ym = tbNo.substring(4);
        String tb = tbNo.substring(2, 4);
        EntityOne<TBCostTotalEntity> entity = EntityOne.open(handle, TBCostTotalEntity.class, new String[]{ym, tb});
        // Unlike tableHead, the body is the entity's DataSet as loaded, so its column names come
        // from TBCostTotalEntity rather than from this class.
        return entity.dataSet();
    }

    @Override
    public void rewriteBusinessStatus(IHandle handle, String tbNo, int toAcc, String toAccNo) {
        // 从单号中拆出年月与单别
        String ym = tbNo.substring(4);
        String tb = tbNo.substring(2, 4);
        EntityOne<TBCostTotalEntity> entity = EntityOne.open(handle, TBCostTotalEntity.class, new String[]{ym, tb});
        // A missing record is skipped silently: no row is created and nothing is reported to the
        // caller.
        if (entity.isPresent()) {
            entity.update(item -> {
                item.setTo_acc_(toAcc);
                item.setAcc_no_(toAccNo);
            });
        }
    }

    @Override
    public boolean isAutomaticTransferDefault() {
        // Returns false as this source's default for automatic transfer.
        return false;
    }

}
