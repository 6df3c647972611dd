/*
 * Turns a stock-count document stored in Tranc2h and Tranc2b into voucher-queue data, using only
 * amounts held on the document. The header TOriAmount_ gives the document figures, while the line
 * OriAmount_ and Num_ give the per-line figures, with no extra queries. rewriteBusinessStatus
 * writes the transfer result back to the header. The default template has two lines on accounts
 * 1200-1000 and 4100-1010.
 */
package com.sytenix.accounting.queue.transfer.ae;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.accounting.queue.AccTranTemplate;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.FunctionData;
import site.diteng.common.accounting.queue.transfer.PresetFactorData;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.stock.entity.Tranc2bEntity;
import site.diteng.common.stock.entity.Tranc2hEntity;

@Component
@Description("盘点单生成待抛转业务凭证队列")
public class QueueAccSourceAE_Default extends QueueAccSource {

    public String getCode() {
        // Returned exactly as written, so anything that looks this source up by code must match
        // this string.
        return "AE-Defaul";
    }

    public String getGroup() {
        return Lang.as("盘点单");
    }

    @Override
    public String getTitle() {
        return Lang.as("库存盘点单");
    }

    @Override
    public TBType getTB() {
        return TBType.AE;
    }

    @Override
    public Map<String, String> getFields() {
        // Uses plain FunctionData, so only the base field descriptions are offered, with none of
        // the AD-specific extras.
        return new FunctionData().gatherFieldDescriptions();
    }

    @Override
    public List<AccTranTemplate> getTemplate(IHandle handle) {
        List<AccTranTemplate> items = new ArrayList<>();
        String title = getTitle();
        // This five-argument form of AccTranTemplate.of places {amount} in a different slot on
        // each line, so the count total lands in a different column on each.
        items.add(AccTranTemplate.of(title, AccBaseFactory.get(handle).ACC_1200_1000(), "{amount}", "", ""));
        items.add(AccTranTemplate.of(title, AccBaseFactory.get(handle).ACC_4100_1010(), "", "{amount}", ""));
        return items;
    }

    @Override
    public FunctionData functionData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        FunctionData functionData = new FunctionData();

        functionData.setTbNo(cdsTranH.getString("TBNo_"));
        functionData.setTbDate(cdsTranH.getFastDate("TBDate_"));
        functionData.setSubject(cdsTranH.getString("Remark_"));
        functionData.setRemark(cdsTranH.getString("Remark_"));
        // Amount and head amount both come from the header total, body amount from the current
        // line. Object code is blank, so no department is attached.
        functionData.setAmount(cdsTranH.getDouble("TOriAmount_"));
        functionData.setAmountHead(cdsTranH.getDouble("TOriAmount_"));
        functionData.setAmountBody(cdsTranB.getDouble("OriAmount_"));
        functionData.setObjCode("");
        return functionData;

    }

    @Override
    public PresetFactorData presetFactorData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        PresetFactorData presetFactorData = new PresetFactorData();
        presetFactorData.setTbValue(getTB().name());
        presetFactorData.setClassValue(cdsTranB.getString("PartCode_"));
        // Every figure comes from the passed datasets, so the head amount repeats for each line
        // while body amount and quantity vary per line.
        presetFactorData.setAmountHead(cdsTranH.getDouble("TOriAmount_"));
        presetFactorData.setAmountBody(cdsTranB.getDouble("OriAmount_"));
        presetFactorData.setNum(cdsTranB.getDouble("Num_"));
        return presetFactorData;
    }

    @Override
    public DataSet tableHead(IHandle handle, String tbNo) {
        EntityOne<Tranc2hEntity> c2hOne = EntityOne.open(handle, Tranc2hEntity.class, tbNo);
        return c2hOne.dataSet();
    }

    @Override
    public DataSet tableBoby(IHandle handle, String tbNo) {
        EntityMany<Tranc2bEntity> c2bMany = EntityMany.open(handle, Tranc2bEntity.class, tbNo);
        return c2bMany.dataSet();
    }

    /**
     * 修改来源单据的转账状态(ToAcc_/ToAccNo_)
     */
    @Override
    public void rewriteBusinessStatus(IHandle handle, String tbNo, int toAcc, String toAccNo) {
        // A missing header is skipped silently, leaving nothing written and no error raised.
        EntityOne<Tranc2hEntity> c2hOne = EntityOne.open(handle, Tranc2hEntity.class, tbNo);
        if (c2hOne.isPresent()) {
            c2hOne.update(item -> {
                item.setToAcc_(toAcc);
                item.setToAccNo_(toAccNo);
            });
        }
    }

    /**
     * Automatic transfer is off by default for this source.
     */
    public boolean isAutomaticTransferDefault() {
        return false;
    }

}
