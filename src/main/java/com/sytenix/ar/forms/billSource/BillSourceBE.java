/*
 * Supplies receivable-bill source data for BE retail documents, read from TranB2H headers joined
 * to their TranB2B lines. getOneSource reads one document. buildSql appends a one-row-per-document
 * query to a query the caller owns and opens. writeBillNo, writeBillStatus and changeTBStatus
 * write back the bill number, the header ToBill_ state and the line bill status. The ToBill_ value
 * decides whether buildSql's default 待抛转 filter offers the document again.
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
@LastModified(name = "张明", date = "2023-12-21")
public class BillSourceBE implements ArBillSource {

    @Override
    public BillSource.BillType billType() {
        return BillSource.BillType.AR;
    }

    @Override
    public DataSet getOneSource(IHandle handle, String srcNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        // Header Amount_ fills both Amount_ and AddAmount_, with ReduceAmount_ fixed at 0. CardNo_
        // is exposed as ObjCode_ next to CusCode_.
        ds.add("select h.TBNo_,h.TB_,h.Amount_,h.Amount_ as AddAmount_,0 as ReduceAmount_,h.CardNo_ as ObjCode_,");
        // count(*) counts the joined TranB2B rows, so a document with 5 lines yields a subject
        // containing 5.
        ds.add("concat('商品零售共',convert(count(*),char),'件') as Subject_,h.Remark_,h.TBDate_,h.ManageNo_,");
        ds.add("h.BankName_,h.CashAmount_,h.FastAmount_,h.BankAmount_,h.FastCorpNo_,h.CusCode_,h.Final_,h.BillNo_");
        ds.add("from %s h", "TranB2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
                "TranB2B");
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", srcNo).build();
        // Grouping by TBNo_ turns the joined lines into one row per document.
        ds.add("group by h.TBNo_");
        ds.open();
        return ds.disableStorage();
    }

    @Override
    public void buildSql(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate,
                         String currency, ToBillTypeEnum toBill) {
        cdsTmp.add("select h.TBNo_,h.TB_,h.Amount_,h.Amount_ as AddAmount_,0 as ReduceAmount_,h.CardNo_ as ObjCode_,");
        cdsTmp.add("concat('商品零售共',convert(count(*),char),'件') as Subject_,h.Remark_,h.TBDate_,h.ManageNo_,");
        cdsTmp.add("h.BankName_,h.CashAmount_,h.FastAmount_,h.BankAmount_,h.FastCorpNo_,h.CusCode_");
        cdsTmp.add("from %s h", "TranB2H");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
                "TranB2B");
        // The inclusive upper bound on TBDate_ is always added, while the filters below apply only
        // when their argument has a value.
        cdsTmp.add("where h.CorpNo_='%s' and h.TBDate_<='%s' and h.TB_='%s'",
                handle.getCorpNo(), billDate, TBType.BE.name());
        if (fromDate != null && !fromDate.isEmpty()) {
            cdsTmp.add("and h.TBDate_>='%s'", fromDate);
        }
        if (!Utils.isEmpty(objCode)) {
            // objCode filters on the header CusCode_, not on CardNo_.
            cdsTmp.add("and h.CusCode_='%s'", escapeSql(objCode));
        }
        if (!Utils.isEmpty(currency)) {
            cdsTmp.add("and h.Currency_='%s'", escapeSql(currency));
        }
        // 根据参数进行过滤
        cdsTmp.add("and ToBill_=%s", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
        // Together with the ToBill_ ordinal test above, which defaults to 待抛转 when toBill is null,
        // only documents with Final_=1 that are still waiting to be transferred are listed by
        // default.
        cdsTmp.add("and h.Final_=1");
        cdsTmp.add("group by h.TBNo_");
    }

    private static String escapeSql(String value) {
        // Doubles backslashes first and then single quotes, so a value such as a\'b becomes a\\''b
        // and stays inside its quoted literal.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public void writeBillNo(IHandle handle, String billNo, String srcNo, TBStatusEnum status) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "TranB2H");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", srcNo).build();
        ds.open();
        // An unknown srcNo is ignored without error.
        if (ds.eof()) {
            return;
        }
        // 已生效 stores billNo and sets 已抛转. Any other status clears BillNo_ and resets the document
        // to 待抛转, so it can be picked up again.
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

    @Override
    public void writeBillStatus(IHandle handle, TBType tbType, BillStatusEnum status, String tbNo, Integer it) {
        // 序号为空或为0时更新整张单据的所有明细
        EntityMany.open(handle, Tranb2b.class,
                        (Consumer<SqlWhere>) where -> {
                            where.eq("TBNo_", tbNo);
                            // With it null or 0 every line of the document gets the new bill
                            // status; otherwise only line it does.
                            if (it != null && it != 0) {
                                where.eq("It_", it);
                            }
                        })
                .updateAll(item -> item.setBillStatus_(status));
    }

    @Override
    public void changeTBStatus(IHandle handle, List<String> tbNoList, ToBillTypeEnum toBill,
                               BillSource.BillType billType) {
        // Bulk-sets ToBill_ on all Tranb2h headers whose TBNo_ appears in tbNoList.
        EntityMany.open(handle, Tranb2h.class,
                        (Consumer<SqlWhere>) where -> where.in("TBNo_", tbNoList))
                .updateAll(item -> item.setToBill_(toBill));
    }
}
