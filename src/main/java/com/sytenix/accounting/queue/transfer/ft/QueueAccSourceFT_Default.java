/*
 * Builds the voucher queue source "FT-Default" for TBType.FT from the StockCostTotalEntity rows of
 * one year-month, which is obtained by stripping "FT" from the document number. tableHead totals
 * every row's amount into a one-row head with Amount_, TBDate_ and TBNo_, tableBoby returns all
 * the rows as the body, and rewriteBusinessStatus stamps the transfer flag and voucher number on
 * all of them. functionData and presetFactorData read the head under the names tableHead writes,
 * plus the body row's amount_ and part_code_.
 */
package com.sytenix.accounting.queue.transfer.ft;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.EntityMany;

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
import site.diteng.common.cost.entity.StockCostTotalEntity;

@Description("结转贸易成本生成待抛转业务凭证队列")
@Component
public class QueueAccSourceFT_Default extends QueueAccSource {

    @Override
    public String getCode() {
        return "FT-Default";
    }

    @Override
    public String getGroup() {
        return Lang.as("结转贸易成本");
    }

    @Override
    public String getTitle() {
        return Lang.as("结转贸易成本");
    }

    @Override
    public TBType getTB() {
        return TBType.FT;
    }

    @Override
    public String getCRCP() {
        return null;
    }

    @Override
    public List<AccTranTemplate> getTemplate(IHandle handle) {
        List<AccTranTemplate> items = new ArrayList<>();
        String title = getTitle();
        items.add(AccTranTemplate.of(title, "", "{amount}", "", "", ""));
        // Uses the same two-line layout as the FD source: {amount} goes in the third argument of
        // the first line and in the fourth argument of the second.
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
        // Amount and AmountHead are the month total from the head; AmountBody is the current body
        // row's amount_.
        functionData.setAmount(cdsTranH.getDouble("Amount_"));
        functionData.setAmountHead(cdsTranH.getDouble("Amount_"));
        functionData.setAmountBody(cdsTranB.getDouble("amount_"));
        return functionData;
    }

    @Override
    public PresetFactorData presetFactorData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        PresetFactorData data = new PresetFactorData();
        data.setTbValue(this.getTB().name());
        data.setClassValue(cdsTranB.getString("part_code_"));
        data.setAmountHead(cdsTranH.getDouble("Amount_"));
        data.setAmountBody(cdsTranB.getDouble("amount_"));
        return data;
    }

    @Override
    public DataSet tableHead(IHandle handle, String tbNo) {
        // 去掉单别得到年月
        String ym = tbNo.replace(TBType.FT.name(), "");
        EntityMany<StockCostTotalEntity> entitys = EntityMany.open(handle, StockCostTotalEntity.class, ym);
        // An empty month sums to 0.0; for rows of 100.5 and 200, the head Amount_ is 300.5.
        double sum = entitys.stream().mapToDouble(m -> m.getAmount_()).sum();
        DataSet data = new DataSet();
        data.append();
        data.setValue("Amount_", sum);
        data.setValue("TBDate_", new Datetime(ym).toMonthEof());
        data.setValue("TBNo_", tbNo);
        return data;
    }

    @Override
    public DataSet tableBoby(IHandle handle, String tbNo) {
        // 去掉单别得到年月
        String ym = tbNo.replace(TBType.FT.name(), "");
        // The body holds every StockCostTotalEntity row for ym, so the head total equals the sum
        // of getAmount_ over these same rows when both are read with no change in between.
        EntityMany<StockCostTotalEntity> entity = EntityMany.open(handle, StockCostTotalEntity.class, ym);
        return entity.dataSet();
    }

    @Override
    public void rewriteBusinessStatus(IHandle handle, String tbNo, int toAcc, String toAccNo) {
        // 去掉单别得到年月
        String ym = tbNo.replace(TBType.FT.name(), "");
        EntityMany<StockCostTotalEntity> entitys = EntityMany.open(handle, StockCostTotalEntity.class, ym);
        if (entitys.isPresent()) {
            // updateAll writes the flag and voucher number to every row of the month, so one
            // voucher number covers all of them; with no rows, nothing is written.
            entitys.updateAll(item -> {
                item.setTo_acc_(toAcc);
                item.setAcc_no_(toAccNo);
            });
        }
    }

    @Override
    public boolean isAutomaticTransferDefault() {
        return false;
    }
}
