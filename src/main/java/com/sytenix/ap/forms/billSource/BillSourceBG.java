/*
 * Supplies purchase-return documents from TranA2H and TranA2B as accounts-payable sources, both
 * per document and per line. buildSql reads headers filtered on the header ToBill_. buildSqlDetail
 * reads single lines filtered on the line ToBill_, and writeBillNoDetail is its counterpart: it
 * updates one line and then recomputes the header from all of its lines. writeBillNo and
 * changeTBStatus act on whole headers only, and writeBillStatus sets the reconciled flag on lines.
 */
package com.sytenix.ap.forms.billSource;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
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
@LastModified(name = "王明", date = "2023-12-21")
public class BillSourceBG implements ApBillSource {

    @Override
    public BillSource.BillType billType() {
        return BillSource.BillType.AP;
    }

    @Override
    public DataSet getOneSource(IHandle handle, String srcNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        // A return lowers the balance, so amounts are negated: BoxAmount_ 300 gives Amount_ -300
        // and ReduceAmount_ 300. Tax and cash amounts are negated the same way.
        ds.add("select h.TBNo_,h.TBDate_,h.TB_,-h.BoxAmount_ as Amount_,0 as AddAmount_,h.BoxAmount_ as ReduceAmount_,");
        // count(*) counts joined detail lines, not quantities, so three lines of any size read as
        // 3.
        ds.add("concat('商品进货退回共',convert(count(*),char),'件') as Subject_,h.Remark_,-h.Tax_ as TaxAmount_,");
        ds.add("-h.CashAmount_ as CashAmount_,h.SupCode_,h.Final_,h.BillNo_");
        ds.add("from %s h", "TranA2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo())
                .eq("h.TBNo_", srcNo)
                .build();
        // Collapses the join to one row per document. The inner join above leaves out documents
        // that have no lines.
        ds.add("group by h.TBNo_");
        ds.open();
        return ds.disableStorage();
    }

    @Override
    public void buildSql(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate, String currency, ToBillTypeEnum toBill) {
        cdsTmp.add("select h.TBNo_,h.TBDate_,h.TB_,-h.BoxAmount_ as Amount_,0 as AddAmount_,h.BoxAmount_ as ReduceAmount_,");
        cdsTmp.add("concat('商品进货退回共',convert(count(*),char),'件') as Subject_,h.Remark_,-h.Tax_ as TaxAmount_,");
        cdsTmp.add("-h.CashAmount_ as CashAmount_,h.SupCode_");
        cdsTmp.add("from %s h", "TranA2H");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        // billDate is always the upper bound here, whereas buildSqlDetail adds it only when it is
        // set.
        cdsTmp.add("where h.CorpNo_='%s' and h.TBDate_<='%s' and h.TB_='%s'", handle.getCorpNo(), billDate, TBType.BG.name());
        if (fromDate != null && !fromDate.isEmpty()) {
            cdsTmp.add("and h.TBDate_>='%s'", fromDate);
        }
        if (!Utils.isEmpty(objCode)) {
            // Escaped because the value is formatted directly into the SQL text.
            cdsTmp.add("and h.SupCode_='%s'", escapeSqlText(objCode));
        }
        if (!Utils.isEmpty(currency)) {
            cdsTmp.add("and h.Currency_='%s'", escapeSqlText(currency));
        }
        //只读取未抛转的单据
        cdsTmp.add("and h.ToBill_=%s", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
        cdsTmp.add("and h.Final_=1");
        cdsTmp.add("group by h.TBNo_");
    }

    @Override
    public void buildSqlDetail(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate, String currency, ToBillTypeEnum toBill) {
        // Returns one row per return line with no grouping. Amounts are negated as in the header
        // query. The left join keeps lines whose PurNo_ has no matching purh row, and leaves
        // ManageNoB null for them.
        cdsTmp.add("select h.TBNo_,h.TBDate_,h.SupCode_,h.TB_,h.ManageNo_,h.Currency_,b.It_,b.Desc_,b.Spec_,b.Unit_,b.PartCode_,");
        cdsTmp.add("b.Remark_,b.CWCode_,b.Num_,b.OriUP_,-b.BoxOriAmount_ as Amount_,b.BoxOriUP_,b.Num1_,b.Rate1_,");
        cdsTmp.add("b.BoxOriAmount_ as ReduceAmount_,0 as AddAmount_,purh.ManageNo_ as ManageNoB");
        cdsTmp.add("from %s h", "TranA2H");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        cdsTmp.add("left join %s purh on b.CorpNo_=purh.CorpNo_ and b.PurNo_=purh.TBNo_", "purh");
        cdsTmp.add("where h.CorpNo_='%s' and h.TB_='%s'", handle.getCorpNo(), TBType.BG.name());

        // A null or empty billDate leaves the upper date bound open.
        if (billDate != null && !billDate.isEmpty()) {
            cdsTmp.add("and h.TBDate_<='%s'", billDate);
        }
        if (fromDate != null && !fromDate.isEmpty()) {
            cdsTmp.add("and h.TBDate_>='%s'", fromDate);
        }
        if (!Utils.isEmpty(objCode)) {
            cdsTmp.add("and h.SupCode_='%s'", escapeSqlText(objCode));
        }
        if (!Utils.isEmpty(currency)) {
            cdsTmp.add("and h.Currency_='%s'", escapeSqlText(currency));
        }
        //只读取未抛转的单据
        cdsTmp.add("and b.ToBill_=%s", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
        cdsTmp.add("and h.Final_=1");
    }

    @Override
    public void writeBillNo(IHandle handle, String billNo, String srcNo, TBStatusEnum status) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "TranA2H");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("TBNo_", srcNo)
                .build();
        ds.open();
        // Does nothing when no header matches. Status 已生效 stores billNo and marks the header 已抛转;
        // any other status clears BillNo_ and resets it to 待抛转. The lines are left untouched.
        if (!ds.eof()) {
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

    /**
     * Sets the line flag Bill_ to true only for 已对账 and to false for any other status. An it of
     * null or 0 covers every line of tbNo.
     */
    @Override
    public void writeBillStatus(IHandle handle, TBType tbType, BillStatusEnum status, String tbNo, Integer it) {
        EntityMany.open(handle, Trana2b.class, where -> {
            where.eq("TBNo_", tbNo);
            if (it != null && it != 0) {
                where.eq("It_", it);
            }
        }).updateAll(item -> item.setBill_(status == BillStatusEnum.已对账));
    }

    @Override
    public void writeBillNoDetail(IHandle handle, String billNo, String srcNo, int srcIt, TBStatusEnum status) {
        // Loads the header and all lines of srcNo. Only the line whose It_ equals srcIt is changed
        // and posted, but every line feeds the header values computed below.
        var entityH = EntityOne.open(handle, Trana2h.class, srcNo);
        var entityB = EntityMany.open(handle, Trana2b.class, srcNo);
        // Starts at 不需要抛转 and keeps whichever line ToBill_ comes earliest in ToBillTypeEnum. With
        // no lines, the header gets 不需要抛转.
        ToBillTypeEnum minToBill = ToBillTypeEnum.不需要抛转;
        // Ends as the last non-empty line BillNo_ in iteration order, or empty when no line has
        // one: lines with "", B1 and "" give B1.
        String newBillNo = "";
        for (Trana2b itemB : entityB) {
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

        // The header takes the recomputed values, overwriting its previous BillNo_ and ToBill_.
        var itemH = entityH.get();
        itemH.setBillNo_(newBillNo);
        itemH.setToBill_(minToBill);
        itemH.post();
    }

    /**
     * Bulk-sets the header ToBill_ for each document in tbNoList. Line ToBill_ values are not
     * changed.
     */
    @Override
    public void changeTBStatus(IHandle handle, List<String> tbNoList, ToBillTypeEnum toBill, BillSource.BillType billType) {
        EntityMany.open(handle, Trana2h.class, where -> where.in("TBNo_", tbNoList))
                .updateAll(item -> item.setToBill_(toBill));
    }

    /**
     * Doubles backslashes and single quotes so the value stays inside a quoted literal, for
     * example O'Neil becomes O''Neil.
     */
    private static String escapeSqlText(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
