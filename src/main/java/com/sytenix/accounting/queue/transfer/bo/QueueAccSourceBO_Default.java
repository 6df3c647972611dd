/*
 * Builds pending business-voucher queue data from an other-outbound (BO) document. tableHead loads
 * the document's head record by document number, and tableBoby loads its body rows. functionData
 * and presetFactorData read a head DataSet and the current body row to fill the template
 * placeholders and the preset factors. The template debits the offset account and credits the 1403
 * root. rewriteBusinessStatus writes the transfer flag and voucher number back to the head.
 */
package com.sytenix.accounting.queue.transfer.bo;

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

@Component
@Description(value = "其他出库单生成待抛转业务凭证队列")
public class QueueAccSourceBO_Default extends QueueAccSource {

    @Override
    public String getCode() {
        return "BO-Default";
    }

    @Override
    public String getGroup() {
        return Lang.as("其它出库单");
    }

    @Override
    public String getTitle() {
        return Lang.as("其它出库单");
    }

    @Override
    public TBType getTB() {
        return TBType.BO;
    }

    @Override
    public List<AccTranTemplate> getTemplate(IHandle handle) {
        String title = this.getTitle();

        List<AccTranTemplate> items = new ArrayList<>();
        // Debit line: the account comes from accCodeOffset, and {amount} is the head total
        // TOriAmount_, not the body row's amount.
        items.add(AccTranTemplate.of(title, "{accCodeOffset}", "{amount}", "", "", ""));
        // Credit line to the 1403 root with the same {amount} placeholder, so the debit and credit
        // carry the same value.
        items.add(AccTranTemplate.of(title, AccBaseFactory.get(handle).ACC_1403_ROOT(), "", "{amount}", "", ""));

        return items;
    }

    @Override
    public Map<String, String> getFields() {
        // The field list is built from a FunctionBOData instance, whose accCodeOffset carries its
        // own @Data description.
        return new FunctionBOData().gatherFieldDescriptions();
    }

    @Override
    public Map<String, String> getTempGroup(IHandle handle) {
        Map<String, String> tempGroup = super.getTempGroup(handle);

        // The results are merged into the base groups keyed by code_, so a code already in the
        // base map takes the search's name_. A failed call leaves only the base groups.
        ServiceSign svr = FinanceServices.SvrReceiveDispatch.search.callLocal(handle, new DataRow());
        if (!svr.isFail()) {
            svr.dataOut().records().stream()
                    .forEach(item -> tempGroup.put(item.getString("code_"), item.getString("name_")));
        }

        return tempGroup;
    }

    @Override
    public FunctionData functionData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        // rdCode and deptCode together form the key used below to look up the offset account.
        String rdCode = cdsTranH.getString("RDCode_");
        String deptCode = cdsTranH.getString("DeptCode_");

        FunctionBOData functionData = new FunctionBOData();
        functionData.setTbNo(cdsTranH.getString("TBNo_")); // 事务单号
        functionData.setTbDate(cdsTranH.getFastDate("TBDate_")); // 事务日期
        functionData.setSubject(cdsTranH.getString("Subject_")); // 摘要
        functionData.setRemark(cdsTranH.getString("Remark_")); // 备注
        // amount and amountHead both take the head total. amountBody takes the current body row's
        // OriAmount_, so it differs from row to row.
        functionData.setAmount(cdsTranH.getDouble("TOriAmount_")); // 交易金额

        // 对象代码，领用单位
        functionData.setObjCode(cdsTranH.getString("DeptCode_"));

        // 交易金额
        functionData.setAmountHead(cdsTranH.getDouble("TOriAmount_"));
        functionData.setAmountBody(cdsTranB.getDouble("OriAmount_"));

        // 按交易类型与领用单位取出对方科目代码，未设置时使用默认科目
        EntityOne<StockOffsetAccountEntity> entity = EntityOne.open(handle, StockOffsetAccountEntity.class,
                new String[]{rdCode, deptCode});
        StockOffsetAccountEntity offsetAccountEntity = entity.get();
        // Falls back to the 5300 root when there is no offset record for this transaction type and
        // department pair, or when that record's acc_code_ is empty. For example, a record with an
        // empty code still yields the 5300 root.
        String accCodeOffset = AccBaseFactory.get(handle).ACC_5300_ROOT();
        if (offsetAccountEntity != null && !Utils.isEmpty(offsetAccountEntity.getAcc_code_())) {
            accCodeOffset = offsetAccountEntity.getAcc_code_();
        }
        functionData.setAccCodeOffset(accCodeOffset);
        return functionData;
    }

    @Override
    public PresetFactorData presetFactorData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        // Head values are combined with the current body row's part code, amount and quantity, so
        // each body row of one document can match a different preset.
        PresetFactorData presetFactorData = new PresetFactorData();
        presetFactorData.setTbValue(getTB().name());// 单据类型
        presetFactorData.setDeptValue(cdsTranH.getString("DeptCode_")); // 领用部门
        presetFactorData.setReceiveValue(cdsTranH.getString("RDCode_")); // 所选交易类型
        presetFactorData.setClassValue(cdsTranB.getString("PartCode_")); // 产品类别
        presetFactorData.setAmountHead(cdsTranH.getDouble("TOriAmount_")); // 单据总金额
        presetFactorData.setAmountBody(cdsTranB.getDouble("OriAmount_")); // 单据明细金额
        presetFactorData.setNum(cdsTranB.getDouble("Num_")); // 数量
        return presetFactorData;
    }

    @Override
    public DataSet tableHead(IHandle handle, String tbNo) {
        // The head is looked up by document number alone.
        EntityOne<Tranc2hEntity> c2hOne = EntityOne.open(handle, Tranc2hEntity.class, tbNo);
        return c2hOne.dataSet();
    }

    @Override
    public DataSet tableBoby(IHandle handle, String tbNo) {
        // Loads every body row with this document number.
        EntityMany<Tranc2bEntity> c2hMany = EntityMany.open(handle, Tranc2bEntity.class, tbNo);
        return c2hMany.dataSet();
    }

    @Override
    public void rewriteBusinessStatus(IHandle handle, String tbNo, int toAcc, String toAccNo) {
        EntityOne<Tranc2hEntity> c2hOne = EntityOne.open(handle, Tranc2hEntity.class, tbNo);
        // If the head record no longer exists, nothing is written and no error is raised.
        if (c2hOne.isPresent()) {
            c2hOne.update(item -> {
                item.setToAcc_(toAcc);
                item.setToAccNo_(toAccNo);
            });
        }
    }

    @Override
    public boolean isAutomaticTransferDefault() {
        // Automatic transfer is off by default for this source.
        return false;
    }
}
