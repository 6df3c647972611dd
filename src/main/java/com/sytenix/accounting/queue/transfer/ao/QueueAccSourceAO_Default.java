/*
 * Turns an AO document into the data for a two-line voucher template. The first line posts
 * {amount} to a fixed account and the second posts it to the account held in {accCodeOffset}.
 * functionData fills a FunctionAOData from the header and the current body row, and picks the
 * offset account through a lookup by RDCode_ and DeptCode_; presetFactorData gathers the values
 * used as preset factors. getTempGroup extends the inherited groups with entries from a
 * receive-dispatch service. tableHead, tableBoby and rewriteBusinessStatus load the document and
 * write its transfer state back.
 */
package com.sytenix.accounting.queue.transfer.ao;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;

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
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.stock.entity.StockOffsetAccountEntity;
import site.diteng.common.stock.entity.Tranc2bEntity;
import site.diteng.common.stock.entity.Tranc2hEntity;

/**
 * 其它入库单的业务处理类
 *
 */
@Component
@Description(value = "其他入库单生成待抛转业务凭证队列")
public class QueueAccSourceAO_Default extends QueueAccSource {

    @Override
    public String getCode() {
        return "AO-Default";
    }

    @Override
    public String getGroup() {
        return Lang.as("其它入库单");
    }

    @Override
    public String getTitle() {
        return Lang.as("其它入库单");
    }

    @Override
    public TBType getTB() {
        return TBType.AO;
    }

    @Override
    public List<AccTranTemplate> getTemplate(IHandle handle) {
        String title = getTitle();
        // The account of the second line is itself a placeholder, so each document can post
        // against its own offset account while both lines carry the same amount.
        List<AccTranTemplate> items = new ArrayList<>();
        // 第一笔
        items.add(AccTranTemplate.of(title, //
                AccBaseFactory.get(handle).ACC_1403_ROOT(), // 科目
                "{amount}", "", "", ""));
        // 第二笔
        items.add(AccTranTemplate.of(title, //
                "{accCodeOffset}", // 科目
                "", "{amount}", "", ""));
        return items;
    }

    @Override
    public Map<String, String> getFields() {
        return new FunctionAOData().gatherFieldDescriptions();
    }

    @Override
    public Map<String, String> getTempGroup(IHandle handle) {
        // The service is called with an empty parameter row. On failure the inherited groups are
        // returned unchanged, and a code already present is overwritten by the name the service
        // returns.
        Map<String, String> tempGroup = super.getTempGroup(handle);
        ServiceSign svr = FinanceServices.SvrReceiveDispatch.search.callLocal(handle, new DataRow());
        if (!svr.isFail()) {
            svr.dataOut().records().stream().forEach(item -> {
                tempGroup.put(item.getString("code_"), item.getString("name_"));
            });
        }
        return tempGroup;
    }

    @Override
    public FunctionData functionData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        FunctionAOData functionData = new FunctionAOData();
        functionData.setTbNo(cdsTranH.getString("TBNo_"));
        functionData.setTbDate(cdsTranH.getFastDate("TBDate_"));
        functionData.setSubject(cdsTranH.getString("Subject_"));
        functionData.setRemark(cdsTranH.getString("Remark_"));
        // Amount and AmountHead come from the header total TOriAmount_, while AmountBody comes
        // from the body row that cdsTranB is positioned on.
        functionData.setAmount(cdsTranH.getDouble("TOriAmount_"));
        functionData.setObjCode(cdsTranH.getString("DeptCode_"));
        functionData.setAmountHead(cdsTranH.getDouble("TOriAmount_"));
        functionData.setAmountBody(cdsTranB.getDouble("OriAmount_"));
        String rdCode = cdsTranH.getString("RDCode_");
        String deptCode = cdsTranH.getString("DeptCode_");
        // The offset account mapping is keyed by both the RDCode_ and the DeptCode_ of the header.
        EntityOne<StockOffsetAccountEntity> entity = EntityOne.open(handle, StockOffsetAccountEntity.class, rdCode, deptCode);
        StockOffsetAccountEntity offsetAccountEntity = entity.get();
        // Falls back to the ACC_5300_ROOT account when no mapping row exists or its account code
        // is empty; a row with a non-empty code overrides the fallback.
        String accCodeOffset = AccBaseFactory.get(handle).ACC_5300_ROOT();
        if (offsetAccountEntity != null && !Utils.isEmpty(offsetAccountEntity.getAcc_code_())) {
            accCodeOffset = offsetAccountEntity.getAcc_code_();
        }
        functionData.setAccCodeOffset(accCodeOffset);
        return functionData;
    }

    @Override
    public PresetFactorData presetFactorData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        PresetFactorData presetFactorData = new PresetFactorData();
        presetFactorData.setTbValue(this.getTB().name());
        presetFactorData.setDeptValue(cdsTranH.getString("DeptCode_"));
        presetFactorData.setReceiveValue(cdsTranH.getString("RDCode_"));
        // ClassValue and Num come from the current body row, so the caller must position cdsTranB
        // on the line being processed.
        presetFactorData.setClassValue(cdsTranB.getString("PartCode_"));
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

    @Override
    public void rewriteBusinessStatus(IHandle handle, String tbNo, int toAcc, String toAccNo) {
        EntityOne<Tranc2hEntity> c2hOne = EntityOne.open(handle, Tranc2hEntity.class, tbNo);
        // A missing header is skipped without error.
        if (c2hOne.isPresent()) {
            c2hOne.update(item -> {
                item.setToAcc_(toAcc);
                item.setToAccNo_(toAccNo);
            });
        }
    }

    /**
     * 是否自动抛转
     */
    @Override
    public boolean isAutomaticTransferDefault() {
        return false;
    }
}
