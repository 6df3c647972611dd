/*
 * Supplies accounts-payable source rows from TranA2H purchase-receipt headers and their TranA2B
 * lines, and writes bill links back onto them. getOneSource and buildSql give one grouped row per
 * header, while buildSqlDetail gives one row per line. The writers then mark either headers
 * (writeBillNo, changeTBStatus) or lines (writeBillNoDetail, writeBillStatus) when a bill is made
 * or undone. writeBillNoDetail keeps header and line ToBill_ in step by recomputing the header
 * from all of its lines after it changes one.
 */
package com.sytenix.ap.forms.billSource;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;

import java.util.List;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.ap.utils.ApBillSource;
import site.diteng.common.ar.entity.BillStatusEnum;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.pur.entity.Trana2b;
import site.diteng.common.pur.entity.Trana2h;

@Component
public class BillSourceAB implements ApBillSource {

    @Override
    public BillSource.BillType billType() {
        return BillSource.BillType.AP;
    }

    @Override
    public DataSet getOneSource(IHandle handle, String srcNo) {
        // The inner join plus group by collapses the header to one row whose count(*) is its line
        // count, e.g. three TranA2B lines put 3 into Subject_. A header with no lines, or an
        // unknown srcNo, yields an empty set.
        MysqlQuery ds = new MysqlQuery(handle);
        // Amount_ and AddAmount_ both carry BoxAmount_ while ReduceAmount_ is fixed at 0, so the
        // whole amount counts as an addition to the payable.
        ds.add("select h.TBNo_,h.TBDate_,h.TB_,h.BoxAmount_ as Amount_,h.BoxAmount_ as AddAmount_,0 as ReduceAmount_,");
        ds.add("concat('商品进货共',convert(count(*),char),'件') as Subject_,h.Remark_,h.Tax_ as TaxAmount_,");
        ds.add("h.CashAmount_,h.SupCode_,h.Final_,h.BillNo_");
        ds.add("from %s h", "TranA2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", srcNo).build();
        ds.add("group by h.TBNo_");
        ds.open();
        return ds.disableStorage();
    }

    @Override
    public void buildSql(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate,
                         String currency, ToBillTypeEnum toBill) {
        // Only appends SQL to the caller's cdsTmp, and the caller opens it. Unlike getOneSource it
        // returns neither Final_ nor BillNo_, since the filter below fixes Final_.
        cdsTmp.add("select h.TBNo_,h.TBDate_,h.TB_,h.BoxAmount_ as Amount_,h.BoxAmount_ as AddAmount_,0 as ReduceAmount_,");
        cdsTmp.add("concat('商品进货共',convert(count(*),char),'件') as Subject_,h.Remark_,h.Tax_ as TaxAmount_,");
        cdsTmp.add("h.CashAmount_,h.SupCode_");
        cdsTmp.add("from %s h", "TranA2H");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).eq("h.TB_", TBType.AB.name());
        // An empty supplier or currency leaves that filter out, so every supplier or currency is
        // listed.
        if (!Utils.isEmpty(objCode))
            where.eq("h.SupCode_", objCode);
        if (!Utils.isEmpty(currency))
            where.eq("h.Currency_", currency);
        where.build();
        // These trailing conditions continue the WHERE clause opened by where.build(), so they
        // must stay after it. Here billDate is added even when it is empty.
        cdsTmp.add("and h.TBDate_<='%s'", billDate);
        if (fromDate != null && !fromDate.isEmpty())
            cdsTmp.add("and h.TBDate_>='%s'", fromDate);
        // A null toBill falls back to the ordinal of 待抛转, so by default only headers still waiting
        // to be billed are listed. The column holds the enum ordinal.
        cdsTmp.add("and h.ToBill_=%s", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
        cdsTmp.add("and h.Final_=1");
        // Group by comes after all filters so that count(*) in Subject_ counts the lines of each
        // header.
        cdsTmp.add("group by h.TBNo_");
    }

    @Override
    public void buildSqlDetail(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate,
                               String currency, ToBillTypeEnum toBill) {
        // This is the line-level variant. It has no group by, so each TranA2B line of a matching
        // header becomes its own row, with BoxOriAmount_ as both Amount_ and AddAmount_.
        cdsTmp.add("select h.TBNo_,h.TBDate_,h.SupCode_,h.TB_,h.ManageNo_,h.Currency_,b.It_,b.Desc_,b.Spec_,b.Unit_,b.PartCode_,");
        cdsTmp.add("b.PurNo_,b.Remark_,b.CWCode_,b.Num_,b.OriUP_,b.BoxOriAmount_ as Amount_,b.BoxOriUP_,b.Num1_,");
        cdsTmp.add("0 as ReduceAmount_,BoxOriAmount_ as AddAmount_,purh.ManageNo_ as ManageNoB,b.Rate1_");
        cdsTmp.add("from %s h", "TranA2H");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        // The left join keeps lines that have no matching purchase header, and their ManageNoB is
        // then null.
        cdsTmp.add("left join %s purh on b.CorpNo_=purh.CorpNo_ and b.PurNo_=purh.TBNo_", "purh");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).eq("h.TB_", TBType.AB.name());
        if (!Utils.isEmpty(objCode))
            where.eq("h.SupCode_", objCode);
        if (!Utils.isEmpty(currency))
            where.eq("h.Currency_", currency);
        where.build();
        // Here a null or empty billDate drops the upper date bound instead of adding it.
        if (billDate != null && !billDate.isEmpty())
            cdsTmp.add("and h.TBDate_<='%s'", billDate);
        if (fromDate != null && !fromDate.isEmpty())
            cdsTmp.add("and h.TBDate_>='%s'", fromDate);
        // Filters on each line's ToBill_ rather than the header's, so billed lines are left out
        // even when other lines of the same header are not.
        cdsTmp.add("and b.ToBill_=%s", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
        cdsTmp.add("and h.Final_=1");
    }

    @Override
    public void writeBillNo(IHandle handle, String billNo, String srcNo, TBStatusEnum status) {
        // Loads the header for the current corporation; if it is absent, nothing is written.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "TranA2H");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", srcNo).build();
        ds.open();
        if (!ds.eof()) {
            // Only 已生效 links the bill and sets 已抛转. Any other status clears BillNo_ and returns
            // the header to 待抛转.
            if (status == TBStatusEnum.已生效) {
                ds.edit();
                ds.setValue("BillNo_", billNo);
                ds.setValue("ToBill_", ToBillTypeEnum.已抛转);
                ds.post();
            } else {
                ds.edit();
                ds.setValue("BillNo_", "");
                ds.setValue("ToBill_", ToBillTypeEnum.待抛转);
                ds.post();
            }
        }
    }

    @Override
    public void writeBillStatus(IHandle handle, TBType tbType, BillStatusEnum status, String tbNo, Integer it) {
        // Marks the TranA2B lines of tbNo as reconciled when status is 已对账 and as not reconciled
        // otherwise. A null or 0 it updates every line of the document; any other value updates
        // only that line.
        EntityMany.open(handle, Trana2b.class,(SqlWhere where) -> {
            where.eq("TBNo_", tbNo);
            if (it != null && it != 0)
                where.eq("It_", it);
        }).updateAll(item -> item.setBill_(status == BillStatusEnum.已对账));
    }

    @Override
    public void writeBillNoDetail(IHandle handle, String billNo, String srcNo, int srcIt, TBStatusEnum status) {
        // Updates one line and then rebuilds the header from all lines in the same pass, so the
        // loop sees the changed line before it computes the header values.
        EntityOne<Trana2h> entityH = EntityOne.open(handle, Trana2h.class, srcNo);
        EntityMany<Trana2b> entityB = EntityMany.open(handle, Trana2b.class, srcNo);
        // Starts at 不需要抛转 and keeps the lowest ordinal met, so the header can never go above that
        // value. For example, if the lines hold ordinals 2 and 1 and 不需要抛转's ordinal is higher,
        // the header gets the ordinal-1 value.
        ToBillTypeEnum minToBill = ToBillTypeEnum.不需要抛转;
        // Ends as the BillNo_ of the last line, in iteration order, that has one, or stays empty
        // when no line is linked.
        String newBillNo = "";
        for (Trana2b itemB : entityB) {
            // A srcIt that matches no line still rewrites the header from the unchanged lines.
            if (itemB.getIt_() == srcIt) {
                if (status == TBStatusEnum.已生效) {
                    itemB.setBillNo_(billNo);
                    itemB.setToBill_(ToBillTypeEnum.已抛转);
                } else {
                    itemB.setBillNo_("");
                    itemB.setToBill_(ToBillTypeEnum.待抛转);
                }
                itemB.post();
            }
            if (minToBill.ordinal() > itemB.getToBill_().ordinal()) {
                minToBill = itemB.getToBill_();
            }
            if (!Utils.isEmpty(itemB.getBillNo_())) {
                newBillNo = itemB.getBillNo_();
            }
        }
        Trana2h itemH = entityH.get();
        itemH.setBillNo_(newBillNo);
        itemH.setToBill_(minToBill);
        itemH.post();

    }

    @Override
    public void changeTBStatus(IHandle handle, List<String> tbNoList, ToBillTypeEnum status, BillSource.BillType billType) {
        // Sets ToBill_ on every listed header. Line ToBill_ values are not touched, unlike in
        // writeBillNoDetail.
        EntityMany.open(handle, Trana2h.class, (SqlWhere where) -> where.in("TBNo_", tbNoList))
                .updateAll(item -> item.setToBill_(status));
    }

}
