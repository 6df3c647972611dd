/*
 * Supplies receivable-bill candidates from TranB2H headers joined to their TranB2B lines,
 * restricted to documents whose TB_ is AG, with money columns negated so that they reduce the
 * amount owed. buildSql and buildSqlDetail only append SQL text to a query supplied by the caller,
 * who opens it afterwards. getOneSource reads a single document. writeBillNo and changeTBStatus
 * set the header ToBill_ column, which is the same column the list queries filter on. As a result,
 * a document marked as transferred drops out of later candidate lists until it is reset.
 */
package com.sytenix.ar.forms.billSource;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;

import java.util.List;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.ar.entity.BillStatusEnum;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.ArBillSource;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.retail.entity.Tranb2b;
import site.diteng.common.retail.entity.Tranb2h;

@Component
@LastModified(name = "张三", date = "2023-12-21")
public class BillSourceAG implements ArBillSource {

    @Override
    public BillSource.BillType billType() {
        // Reported whatever the document's TB_ value is.
        return BillSource.BillType.AR;
    }

    @Override
    public DataSet getOneSource(IHandle handle, String srcNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        // Amount_ is the negated BoxAmount_, ReduceAmount_ keeps the positive value and AddAmount_
        // is fixed at 0. For example, a BoxAmount_ of 200 yields Amount_ -200, ReduceAmount_ 200
        // and AddAmount_ 0.
        ds.add("select h.TBNo_,h.TBDate_,-h.BoxAmount_ as Amount_,0 as AddAmount_,h.BoxAmount_ as ReduceAmount_,");
        // count(*) counts the joined TranB2B rows after grouping, so a header with 3 lines puts 3
        // into the Subject_ text.
        ds.add("concat('商品销售退货共',convert(count(*),char),'件') as Subject_,h.Remark_,-h.Tax_ as TaxAmount_,");
        ds.add("-h.CashAmount_ as CashAmount_,-h.FastAmount_ as FastAmount_,-h.BankAmount_ as BankAmount_,");
        ds.add("h.FastCorpNo_,h.ManageNo_,h.BankName_,h.TB_,h.CusCode_,h.Final_,h.BillNo_");
        ds.add("from %s h", "TranB2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2B");
        // Only corporation and document number are matched; TB_ is not checked, so any TranB2H
        // number of this corporation returns a row.
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", srcNo).build();
        // Grouping collapses the joined lines to one row per header; because of the inner join, a
        // header without lines returns nothing.
        ds.add("group by h.TBNo_");
        ds.open();
        return ds.disableStorage();
    }

    @Override
    public void buildSql(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate, String currency, ToBillTypeEnum toBill) {
        // Same columns as getOneSource but without Final_ and BillNo_, since Final_=1 is already
        // required below.
        cdsTmp.add("select h.TBNo_,h.TBDate_,-h.BoxAmount_ as Amount_,0 as AddAmount_,h.BoxAmount_ as ReduceAmount_,");
        cdsTmp.add("concat('商品销售退货共',convert(count(*),char),'件') as Subject_,h.Remark_,-h.Tax_ as TaxAmount_,");
        cdsTmp.add("-h.CashAmount_ as CashAmount_,-h.FastAmount_ as FastAmount_,-h.BankAmount_ as BankAmount_,");
        cdsTmp.add("h.FastCorpNo_,h.ManageNo_,h.BankName_,h.TB_,h.CusCode_ from %s h", "TranB2H");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2B");
        // Corporation and TB_=AG always apply; the customer and currency filters are added only
        // when their arguments are non-empty.
        SqlWhere where = cdsTmp.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TB_", TBType.AG.name());
        if (!Utils.isEmpty(objCode)) {
            where.eq("h.CusCode_", objCode);
        }
        if (!Utils.isEmpty(currency)) {
            where.eq("h.Currency_", currency);
        }
        where.build();
        // billDate is appended with no null check, so callers must pass it; fromDate is optional.
        cdsTmp.add("and h.TBDate_<='%s'", billDate);
        if (fromDate != null && !fromDate.isEmpty()) {
            cdsTmp.add("and h.TBDate_>='%s'", fromDate);
        }
        // A null toBill falls back to the ordinal of 待抛转, so by default only documents not yet
        // transferred are listed.
        cdsTmp.add("and ToBill_=%s", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
        cdsTmp.add("and h.Final_=1");
        // Grouping must follow all the appended conditions, because this text ends the WHERE
        // clause.
        cdsTmp.add("group by h.TBNo_");
    }

    @Override
    public void buildSqlDetail(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate, String currency, ToBillTypeEnum toBill) {
        // One row per TranB2B line, with no grouping; the line's BoxOriAmount_ is negated into
        // Amount_. ManageNoB carries the line's ManageNo_ so that it does not clash with the
        // header's.
        cdsTmp.add("select h.TBNo_,h.TBDate_,h.CusCode_,h.TB_,h.ManageNo_,h.Currency_,b.It_,b.Desc_,b.Spec_,b.Unit_,b.PartCode_,");
        cdsTmp.add("b.Remark_,b.CWCode_,b.Num_,b.OriUP_,-b.BoxOriAmount_ as Amount_,");
        cdsTmp.add("b.BoxOriAmount_ as ReduceAmount_,0 as AddAmount_,b.ManageNo_ as ManageNoB");
        cdsTmp.add("from %s h", "TranB2H");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2B");
        SqlWhere where = cdsTmp.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TB_", TBType.AG.name());
        if (!Utils.isEmpty(objCode)) {
            where.eq("h.CusCode_", objCode);
        }
        if (!Utils.isEmpty(currency)) {
            where.eq("h.Currency_", currency);
        }
        where.build();
        // Unlike buildSql, here billDate is optional, so an empty value removes the upper date
        // bound.
        if (billDate != null && !billDate.isEmpty()) {
            cdsTmp.add("and h.TBDate_<='%s'", billDate);
        }
        if (fromDate != null && !fromDate.isEmpty()) {
            cdsTmp.add("and h.TBDate_>='%s'", fromDate);
        }
        cdsTmp.add("and ToBill_=%s", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
        cdsTmp.add("and h.Final_=1");
    }

    @Override
    public void writeBillNo(IHandle handle, String billNo, String srcNo, TBStatusEnum status) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "TranB2H");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", srcNo).build();
        ds.open();
        // If no header matches srcNo, nothing is written.
        if (!ds.eof()) {
            // 已生效 records the bill number and marks the header 已抛转. Any other status clears
            // BillNo_ and resets ToBill_ to 待抛转, which returns the document to the buildSql
            // candidates.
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
        // Updates the TranB2B lines of tbNo; an It_ of null or 0 selects every line of that
        // document.
        EntityMany.open(handle, Tranb2b.class, (Consumer<SqlWhere>) where -> {
            where.eq("TBNo_", tbNo);
            if (it != null && it != 0)
                where.eq("It_", it);
        }).updateAll(item -> {
            item.setBillStatus_(status);
        });
    }

    @Override
    public void changeTBStatus(IHandle handle, List<String> tbNoList, ToBillTypeEnum toBill, BillSource.BillType billType) {
        // Sets the same ToBill_ value on every TranB2H header whose TBNo_ is in tbNoList.
        EntityMany.open(handle, Tranb2h.class, (Consumer<SqlWhere>) where -> {
            where.in("TBNo_", tbNoList);
        }).updateAll(item -> {
            item.setToBill_(toBill);
        });
    }
}
