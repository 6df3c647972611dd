/*
 * Supplies receivable-bill candidates from TranB2H headers of type AI joined to their TranB2B
 * lines, negating the header Amount_ and the payment columns. buildSql only appends SQL to the
 * caller's query, and getOneSource reads one document with Final_ and BillNo_. writeBillNo and
 * changeTBStatus update the header ToBill_ column that buildSql filters on, so their writes decide
 * whether a document is listed again.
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
public class BillSourceAI implements ArBillSource {

    @Override
    public BillSource.BillType billType() {
        return BillSource.BillType.AR;
    }

    @Override
    public DataSet getOneSource(IHandle handle, String srcNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        // Uses the header Amount_ rather than BoxAmount_; with Amount_ 150, the row gets Amount_
        // -150, ReduceAmount_ 150 and AddAmount_ 0.
        ds.add("select h.TBNo_,h.TB_,-h.Amount_ as Amount_,0 as AddAmount_,h.Amount_ as ReduceAmount_,");
        ds.add("concat('商品零售退货共',convert(count(*),char),'件') as Subject_,h.Remark_,h.TBDate_,h.ManageNo_,");
        ds.add("h.BankName_,-h.CashAmount_ as CashAmount_,-h.FastAmount_ as FastAmount_,-h.BankAmount_ as BankAmount_,");
        // ObjCode_ comes from CardNo_, while CusCode_ keeps the customer code.
        ds.add("h.FastCorpNo_,h.CardNo_ as ObjCode_,h.CusCode_,h.Final_,h.BillNo_");
        ds.add("from %s h", "TranB2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2B");
        // Matches by corporation and number only, without checking TB_.
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", srcNo).build();
        // One row per header; a header with no TranB2B lines yields no row.
        ds.add("group by h.TBNo_");
        ds.open();
        return ds.disableStorage();
    }

    @Override
    public void buildSql(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate, String currency, ToBillTypeEnum toBill) {
        cdsTmp.add("select h.TBNo_,h.TB_,-h.Amount_ as Amount_,0 as AddAmount_,h.Amount_ as ReduceAmount_,");
        cdsTmp.add("concat('商品零售退货共',convert(count(*),char),'件') as Subject_,h.Remark_,h.TBDate_,h.ManageNo_,");
        cdsTmp.add("h.BankName_,-h.CashAmount_ as CashAmount_,-h.FastAmount_ as FastAmount_,-h.BankAmount_ as BankAmount_,");
        cdsTmp.add("h.FastCorpNo_,h.CardNo_ as ObjCode_,h.CusCode_ from %s h", "TranB2H");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2B");
        // Fixed to TB_=AI; customer and currency filters are added only when given.
        SqlWhere where = cdsTmp.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TB_", TBType.AI.name());
        if (!Utils.isEmpty(objCode)) {
            where.eq("h.CusCode_", objCode);
        }
        if (!Utils.isEmpty(currency)) {
            where.eq("h.Currency_", currency);
        }
        where.build();
        // billDate is appended unconditionally, so callers must supply it.
        cdsTmp.add("and h.TBDate_<='%s'", billDate);
        if (fromDate != null && !fromDate.isEmpty()) {
            cdsTmp.add("and h.TBDate_>='%s'", fromDate);
        }
        // Defaults to the 待抛转 ordinal when toBill is null.
        cdsTmp.add("and ToBill_=%s", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
        cdsTmp.add("and h.Final_=1");
        // Grouping closes the statement, so count(*) in Subject_ counts the joined lines per
        // header.
        cdsTmp.add("group by h.TBNo_");
    }

    @Override
    public void writeBillNo(IHandle handle, String billNo, String srcNo, TBStatusEnum status) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "TranB2H");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", srcNo).build();
        ds.open();
        // A srcNo with no header leaves everything unchanged.
        if (!ds.eof()) {
            // Only 已生效 stores billNo and 已抛转; any other status clears the number and reverts to
            // 待抛转.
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
        // An It_ of null or 0 updates every line of tbNo; otherwise only that line is updated.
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
        // Every header listed in tbNoList receives the given toBill value.
        EntityMany.open(handle, Tranb2h.class, (Consumer<SqlWhere>) where -> {
            where.in("TBNo_", tbNoList);
        }).updateAll(item -> {
            item.setToBill_(toBill);
        });
    }
}
