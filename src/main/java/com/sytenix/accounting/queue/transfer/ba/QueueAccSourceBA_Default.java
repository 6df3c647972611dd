/*
 * Queue source that turns a BA document (head Tranc2h, lines Tranc2b) into a pending voucher under
 * code BA-Default. Its amounts come from t_stock_acc_total, summed per document through
 * queryStockAcc, not from the document rows. functionData fills a FunctionADData with those
 * totals, the department as object code and a counter account. getTemplate debits {accCodeOffset}
 * and credits the ACC_1403_ROOT account with {amount}. presetFactorData gathers per-line amounts,
 * and rewriteBusinessStatus writes the transfer flag and voucher number back to the head.
 */
package com.sytenix.accounting.queue.transfer.ba;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;

import com.sytenix.accounting.queue.transfer.ad.FunctionADData;
import com.sytenix.cost.entity.StockAccTotalEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.accounting.entity.PresetFactorEntity;
import site.diteng.common.accounting.queue.AccTranTemplate;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.FunctionData;
import site.diteng.common.accounting.queue.transfer.PresetFactorData;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.stock.entity.StockOffsetAccountEntity;
import site.diteng.common.stock.entity.Tranc2bEntity;
import site.diteng.common.stock.entity.Tranc2hEntity;

@Component
@Description("领料单生成待抛转业务凭证队列")
public class QueueAccSourceBA_Default extends QueueAccSource {

    public String getCode() {
        return "BA-Default";
    }

    public String getGroup() {
        return Lang.as("领料单");
    }

    @Override
    public String getTitle() {
        return Lang.as("领料单");
    }

    @Override
    public TBType getTB() {
        return TBType.BA;
    }

    public List<AccTranTemplate> getTemplate(IHandle handle) {
        List<AccTranTemplate> items = new ArrayList<>();
        String title = this.getTitle();
        // Both lines carry {amount}, the summed stock amount from functionData, so the debit and
        // credit sides hold the same value.
        items.add(AccTranTemplate.of(title, "{accCodeOffset}", "{amount}", "", "", ""));
        items.add(AccTranTemplate.of(title, AccBaseFactory.get(handle).ACC_1403_ROOT(), "", "{amount}", "", ""));
        return items;
    }

    @Override
    public Map<String, String> getFields() {
        return new FunctionBAData().gatherFieldDescriptions();
    }

    public FunctionData functionData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        FunctionADData functionData = new FunctionADData();
        functionData.setTbNo(cdsTranH.getString("TBNo_"));
        functionData.setTbDate(cdsTranH.getFastDate("TBDate_"));
        // Subject is also read from Remark_, so subject and remark always match.
        functionData.setSubject(cdsTranH.getString("Remark_"));
        functionData.setRemark(cdsTranH.getString("Remark_"));
        // The department code serves as the voucher object code for this document type.
        functionData.setObjCode(cdsTranH.getString("DeptCode_"));
        // queryStockAcc returns an already opened query, so eof can be tested right away.
        MysqlQuery query = this.queryStockAcc(handle, cdsTranH.getString("TBNo_"));
        if (!query.eof()) {
            functionData.setAmountHead(query.getDouble("amount_"));
            functionData.setAmount(query.getDouble("amount_"));
            functionData.setMakeAmount(query.getDouble("make_amount_"));
        } else {
            // With no stock totals, amount and makeAmount become 0 and amountHead stays unset.
            // amountBody is 0 in either case.
            functionData.setAmount(0D);
            functionData.setMakeAmount(0D);
        }
        functionData.setAmountBody(0D);

        // Stores the enum position, so reordering the CostEnum constants changes the stored code.
        functionData.setMaterial_code_(PresetFactorEntity.CostEnum.材料费用.ordinal());

        String rdCode = cdsTranH.getString("RDCode_");
        String deptCode = cdsTranH.getString("DeptCode_");
        // The offset account is keyed by the pair RDCode_ and DeptCode_. A missing row or a blank
        // acc_code_ falls back to ACC_5300_ROOT. For example, no row for the pair gives the 5300
        // root, and a row with acc_code_ set gives that code.
        EntityOne<StockOffsetAccountEntity> entity = EntityOne.open(handle, StockOffsetAccountEntity.class, rdCode, deptCode);
        StockOffsetAccountEntity offsetAccountEntity = entity.get();
        String accCodeOffset = AccBaseFactory.get(handle).ACC_5300_ROOT();
        if (offsetAccountEntity != null && !Utils.isEmpty(offsetAccountEntity.getAcc_code_())) {
            accCodeOffset = offsetAccountEntity.getAcc_code_();
        }
        functionData.setAccCodeOffset(accCodeOffset);
        return functionData;
    }

    /**
     * Built for one body row: classValue is its PartCode_, and amountHead is the document-wide
     * stock total. amountBody and num come from the t_stock_acc_total row for that line.
     */
    public PresetFactorData presetFactorData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        PresetFactorData presetFactorData = new PresetFactorData();
        presetFactorData.setTbValue(this.getTB().name());
        presetFactorData.setClassValue(cdsTranB.getString("PartCode_"));
        MysqlQuery query = this.queryStockAcc(handle, cdsTranH.getString("TBNo_"));
        query.openReadonly();
        if (!query.eof()) {
            // Without totals, amountHead stays unset rather than becoming zero.
            presetFactorData.setAmountHead(query.getDouble("amount_"));
        }

        // Matches the single stock row for the body row's TBNo_ and It_. If none exists,
        // amountBody and num stay unset.
        EntityOne<StockAccTotalEntity> stockAccOne = EntityOne.open(handle, StockAccTotalEntity.class,
                (Consumer<SqlWhere>) where1 -> {
                    where1.eq("tb_no_", cdsTranB.getString("TBNo_"));
                    where1.eq("it_", cdsTranB.getString("It_"));
                });
        if (stockAccOne.isPresent()) {
            StockAccTotalEntity stockAcc = stockAccOne.get();
            Double amount = stockAcc.getAmount_();
            presetFactorData.setAmountBody(amount);
            presetFactorData.setNum(stockAcc.getNum_());
        }
        return presetFactorData;
    }

    /**
     * Sums amount_ and make_amount_ for one document within the current corp. Because of group
     * by, no totals means no row rather than a zero row, so callers check eof. The query is
     * already open when returned.
     */
    private MysqlQuery queryStockAcc(IHandle handle, String tbNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select sum(amount_) as amount_, sum(make_amount_) as make_amount_");
        query.add("from %s", "t_stock_acc_total");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        where.eq("tb_no_", tbNo);
        where.build();
        query.add("group by tb_no_");
        query.openReadonly();
        return query;
    }

    public DataSet tableHead(IHandle handle, String tbNo) {
        // Head and lines are both opened by document number alone.
        EntityOne<Tranc2hEntity> c2hOne = EntityOne.open(handle, Tranc2hEntity.class, tbNo);
        return c2hOne.dataSet();
    }

    public DataSet tableBoby(IHandle handle, String tbNo) {
        EntityMany<Tranc2bEntity> c2bMany = EntityMany.open(handle, Tranc2bEntity.class, tbNo);
        return c2bMany.dataSet();
    }

    public void rewriteBusinessStatus(IHandle handle, String tbNo, int toAcc, String toAccNo) {
        EntityOne<Tranc2hEntity> c2hOne = EntityOne.open(handle, Tranc2hEntity.class, tbNo);
        // A missing head is skipped without error, leaving nothing updated.
        if (c2hOne.isPresent()) {
            c2hOne.update(item -> {
                item.setToAcc_(toAcc);
                item.setToAccNo_(toAccNo);
            });
        }
    }

    public boolean isAutomaticTransferDefault() {
        return false;
    }
}
