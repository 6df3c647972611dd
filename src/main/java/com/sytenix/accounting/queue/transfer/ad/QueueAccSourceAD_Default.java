/*
 * Turns a completion receipt stored in the Tranc2h header and Tranc2b lines into voucher-queue
 * data. tableHead and tableBoby load the document, and functionData builds the per-document
 * figures. presetFactorData builds the per-line figures, and both read costs from
 * t_stock_acc_total rather than from the document itself. rewriteBusinessStatus writes the
 * transfer result back to the header. The default template has two lines on the 1403 and 5300 root
 * accounts.
 */
package com.sytenix.accounting.queue.transfer.ad;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;

import com.sytenix.cost.entity.StockAccTotalEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.accounting.entity.PresetFactorEntity;
import site.diteng.common.accounting.queue.AccTranTemplate;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.FunctionData;
import site.diteng.common.accounting.queue.transfer.PresetFactorData;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.stock.entity.Tranc2bEntity;
import site.diteng.common.stock.entity.Tranc2hEntity;

@Component
@Description("完工入库单生成待抛转业务凭证队列")
public class QueueAccSourceAD_Default extends QueueAccSource {

    public String getCode() {
        return "AD-Default";
    }

    public String getGroup() {
        return Lang.as("完工入库");
    }

    @Override
    public String getTitle() {
        return Lang.as("完工入库");
    }

    @Override
    public TBType getTB() {
        return TBType.AD;
    }

    @Override
    public String getCRCP() {
        // The CRCP value is the name of the CP type, while getTB reports AD.
        return TBType.CP.name();
    }

    @Override
    public List<AccTranTemplate> getTemplate(IHandle handle) {
        List<AccTranTemplate> items = new ArrayList<>();
        String title = getTitle();
        // Both lines carry the same {amount} placeholder but in different argument slots, so one
        // amount lands in a different column on each line.
        items.add(AccTranTemplate.of(title, AccBaseFactory.get(handle).ACC_1403_ROOT(), "{amount}", "", "", ""));
        items.add(AccTranTemplate.of(title, AccBaseFactory.get(handle).ACC_5300_ROOT(), "", "{amount}", "", ""));
        return items;
    }

    @Override
    public Map<String, String> getFields() {
        return new FunctionADData().gatherFieldDescriptions();
    }

    @Override
    public FunctionData functionData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        FunctionADData functionData = new FunctionADData();
        functionData.setTbNo(cdsTranH.getString("TBNo_"));
        functionData.setTbDate(cdsTranH.getFastDate("TBDate_"));
        functionData.setSubject(cdsTranH.getString("Remark_"));
        functionData.setRemark(cdsTranH.getString("Remark_"));
        functionData.setObjCode(cdsTranH.getString("DeptCode_"));
        // The query comes back already open, with at most one summed row; on eof every amount
        // falls to 0 instead of staying null.
        MysqlQuery query = queryStockAcc(handle, cdsTranH.getString("TBNo_"));
        if (!query.eof()) {
            functionData.setAmount(query.getDouble("amount_"));
            functionData.setAmountHead(query.getDouble("amount_"));
            functionData.setMakeAmount(query.getDouble("make_amount_"));
            // Material amount and the voucher amount both take the summed amount_ column; work and
            // make amounts are kept separately and are not added into amount here.
            functionData.setMaterialAmount(query.getDouble("amount_"));
            functionData.setWorkAmount(query.getDouble("work_amount_"));
        } else {
            functionData.setAmount(0D);
            functionData.setAmountHead(0D);
            functionData.setMakeAmount(0D);
            functionData.setMaterialAmount(0D);
            functionData.setWorkAmount(0D);
        }
        // Body amount is fixed at 0 at document level; per-line amounts are produced by
        // presetFactorData instead.
        functionData.setAmountBody(0D);
        // Ordinals depend on CostEnum declaration order: the first constant gives 0, the second 1,
        // and so on.
        functionData.setMaterial_code_(PresetFactorEntity.CostEnum.材料费用.ordinal());
        functionData.setWork_code_(PresetFactorEntity.CostEnum.人工费用.ordinal());
        functionData.setMake_code_(PresetFactorEntity.CostEnum.制造费用.ordinal());
        return functionData;
    }

    @Override
    public PresetFactorData presetFactorData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        PresetFactorData presetFactorData = new PresetFactorData();
        presetFactorData.setTbValue(getTB().name());
        presetFactorData.setClassValue(cdsTranB.getString("PartCode_"));

        // Head amount is the document-wide sum of amount_ only; it stays unset when the document
        // has no cost rows.
        MysqlQuery query = queryStockAcc(handle, cdsTranH.getString("TBNo_"));
        query.openReadonly();
        if (!query.eof()) {
            presetFactorData.setAmountHead(query.getDouble("amount_"));
        }

        // 金额
        EntityOne<StockAccTotalEntity> stockAccOne = EntityOne.open(handle, StockAccTotalEntity.class, where -> {
            where.eq("tb_no_", cdsTranB.getString("TBNo_"));
            where.eq("it_", cdsTranB.getString("It_"));
        });
        // Body amount adds material, make and work cost for this one line and rounds to two
        // decimals, e.g. 100.123 + 20.456 + 5 = 125.579 becomes 125.58. With no matching row, body
        // amount and quantity stay unset.
        if (stockAccOne.isPresent()) {
            StockAccTotalEntity stockAcc = stockAccOne.get();
            Double amount = stockAcc.getAmount_();
            Double makeAmount = stockAcc.getMake_amount_();
            Double workAmount = stockAcc.getWork_amount_();
            presetFactorData.setAmountBody(Utils.roundTo(amount + makeAmount + workAmount, -2));
            presetFactorData.setNum(stockAcc.getNum_());
        }
        return presetFactorData;
    }

    /**
     * 根据单号查询出此单号下所对应的实际发出成本
     */
    private MysqlQuery queryStockAcc(IHandle handle, String tbNo) {
        // Sums amount_, work_amount_ and make_amount_ over all cost rows of one document in the
        // caller's corporation. Grouping by tb_no_ yields at most one row, or none when no costs
        // are recorded, and the query is returned already opened.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select sum(amount_) as amount_,sum(work_amount_) as work_amount_,sum(make_amount_) as make_amount_");
        query.add("from %s", "t_stock_acc_total");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        where.eq("tb_no_", tbNo);
        where.build();
        query.add("group by tb_no_");
        query.openReadonly();
        return query;
    }

    @Override
    public DataSet tableHead(IHandle handle, String tbNo) {
        // Loads the header by document number; callers get the entity's dataset whether or not a
        // row was found.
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
        // A missing header is skipped silently, so no status is written and nothing is thrown.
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
