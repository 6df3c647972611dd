/*
 * Turns a finalized AL document into the data for a two-line voucher template. getTemplate places
 * the difference {outAmount}-{inAmount} in one amount position on the first account and in the
 * next position on the second account. functionData copies header fields into a FunctionALData and
 * fills the two totals from queryTranD2B, which sums body line amounts by Type_. tableHead and
 * tableBoby load rows by document number, and rewriteBusinessStatus writes the transfer state and
 * voucher number back onto the header.
 */
package com.sytenix.accounting.queue.transfer.al;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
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
import site.diteng.common.admin.other.TBType;
import site.diteng.common.stock.entity.Trand2b;
import site.diteng.common.stock.entity.Trand2h;

/**
 * 商品拆装单的业务处理类
 *
 */
@Component
@Description(value = "商品拆装单生成待抛转业务凭证队列")
public class QueueAccSourceAL_Default extends QueueAccSource {
    @Override
    public String getCode() {
        return "AL-Default";
    }

    @Override
    public String getGroup() {
        return Lang.as("拆装单");
    }

    @Override
    public String getTitle() {
        return Lang.as("商品拆装单");
    }

    @Override
    public TBType getTB() {
        return TBType.AL;
    }

    @Override
    public List<AccTranTemplate> getTemplate(IHandle handle) {
        // Both lines use the same expression, so with outAmount 500 and inAmount 300 each line
        // carries 200 and the two sides balance.
        List<AccTranTemplate> items = new ArrayList<>();
        String title = getTitle();
        // 第一笔
        items.add(AccTranTemplate.of(title, //
                AccBaseFactory.get(handle).ACC_4100_1010(), // 科目
                "={outAmount}-{inAmount}", "", ""));
        items.add(AccTranTemplate.of(title, //
                AccBaseFactory.get(handle).ACC_1200_1000(), // 科目
                "", "={outAmount}-{inAmount}", ""));
        return items;
    }

    @Override
    public Map<String, String> getFields() {
        return new FunctionALData().gatherFieldDescriptions();
    }

    @Override
    public FunctionData functionData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        FunctionALData functionData = new FunctionALData();
        functionData.setTbNo(cdsTranH.getString("TBNo_"));
        functionData.setTbDate(cdsTranH.getFastDate("TBDate_"));
        functionData.setSubject(cdsTranH.getString("Subject_"));
        functionData.setRemark(cdsTranH.getString("Remark_"));
        // Amount and AmountHead both come from the header's Amount_, while AmountBody reads
        // whichever body row cdsTranB is currently on.
        functionData.setAmount(cdsTranH.getDouble("Amount_"));
        functionData.setAmountHead(cdsTranH.getDouble("Amount_"));
        functionData.setAmountBody(cdsTranB.getDouble("OriAmount_"));
        functionData.setObjCode(cdsTranH.getString("DeptCode_"));
        MysqlQuery query = queryTranD2B(handle, cdsTranH.getString("TBNo_"));
        // No row comes back when the document is missing, is not final, has a ToAcc_ other than 0
        // or 1, or has equal sums. Both totals then become 0, so the template expression yields 0.
        if (!query.eof()) {
            functionData.setOutAmount(query.getDouble("OutAmount_"));
            functionData.setInAmount(query.getDouble("InAmount_"));
        } else {
            functionData.setOutAmount(0D);
            functionData.setInAmount(0D);
        }
        return functionData;
    }

    private MysqlQuery queryTranD2B(IHandle handle, String tbNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.CorpNo_,h.TBNo_,h.TBDate_,h.ToAcc_,h.DeptCode_,");
        // Body lines of Type_ 0 add to OutAmount_ and Type_ 1 lines add to InAmount_; a line of
        // any other type adds 0 to both.
        query.add("sum(case when b.Type_= 0 then b.OriAmount_ else 0 end) as OutAmount_,");
        query.add("sum(case when b.Type_= 1 then b.OriAmount_ else 0 end) as InAmount_");
        query.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranD2H",
                "TranD2B");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        where.eq("h.TB_", TBType.AL.name());
        where.eq("h.TBNo_", tbNo);
        where.eq("h.Final_", true);
        where.build();
        // This condition is appended as raw text after the where conditions built above, so it
        // starts with and and depends on that clause coming first.
        query.add("and (ToAcc_=0 or ToAcc_=1)");
        // Grouping by header columns collapses the body lines into one row per header. The having
        // clause drops that row when the sums match, for example Type_ 0 lines of 100 and 50
        // against one Type_ 1 line of 150.
        query.add("group by h.CorpNo_,h.TBNo_,h.TBDate_,h.ToAcc_,h.DeptCode_ having(OutAmount_<>InAmount_)");
        query.open();
        return query;
    }

    @Override
    public DataSet tableHead(IHandle handle, String tbNo) {
        EntityOne<Trand2h> d2hOne = EntityOne.open(handle, Trand2h.class, tbNo);
        return d2hOne.dataSet();
    }

    @Override
    public DataSet tableBoby(IHandle handle, String tbNo) {
        EntityMany<Trand2b> d2bMany = EntityMany.open(handle, Trand2b.class, tbNo);
        return d2bMany.dataSet();
    }

    @Override
    public void rewriteBusinessStatus(IHandle handle, String tbNo, int toAcc, String toAccNo) {
        EntityOne<Trand2h> d2hOne = EntityOne.open(handle, Trand2h.class, tbNo);
        // A missing header is skipped silently, so no error reaches the caller.
        if (d2hOne.isPresent()) {
            d2hOne.update(item -> {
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
