/*
 * Supplies receivable-bill source data for BC documents, read from TranB1H headers joined to their
 * TranB1B lines. getOneSource reads one document. buildSql and buildSqlDetail only append SQL text
 * to a query the caller owns and opens: buildSql gives one row per document, buildSqlDetail one
 * row per line. writeBillNo, writeBillStatus and changeTBStatus write the outcome back, putting
 * the bill number and ToBill_ state on the header and the bill status on the lines. buildSql by
 * default selects only headers whose ToBill_ is 待抛转, so the ToBill_ value written back decides
 * whether a document is offered again.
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
import site.diteng.common.stock.entity.Tranb1bEntity;
import site.diteng.common.stock.entity.Tranb1hEntity;

@Component
@LastModified(name = "张明", date = "2023-12-21")
public class BillSourceBC implements ArBillSource {

    @Override
    public BillSource.BillType billType() {
        return BillSource.BillType.AR;
    }

    @Override
    public DataSet getOneSource(IHandle handle, String srcNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        // Header BoxAmount_ fills both Amount_ and AddAmount_, and ReduceAmount_ is fixed at 0, so
        // this source always counts as an increase.
        ds.add("select h.TBNo_,h.TBDate_,h.TB_,h.BoxAmount_ as Amount_,h.BoxAmount_ as AddAmount_,0 as ReduceAmount_,");
        // count(*) runs over the joined rows, so the subject embeds the number of TranB1B lines; a
        // document with 3 lines gives a subject containing 3.
        ds.add("concat('商品销售共',convert(count(*),char),'件') as Subject_,h.Remark_,h.Tax_ as TaxAmount_,h.BankName_,");
        ds.add("h.BankAmount_,h.CashAmount_,h.FastAmount_,h.FastCorpNo_,h.ManageNo_,h.CusCode_,h.Final_,h.BillNo_");
        ds.add("from %s h", "TranB1H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
                "TranB1B");
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", srcNo).build();
        // Grouping by TBNo_ folds the joined lines back into one row per document, which carries
        // that line count.
        ds.add("group by h.TBNo_");
        ds.open();
        return ds.disableStorage();
    }

    @Override
    public void buildSql(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate,
                         FastDate billDate, String currency, ToBillTypeEnum toBill) {
        cdsTmp.add("select h.TBNo_,h.TBDate_,h.TB_,h.BoxAmount_ as Amount_,h.BoxAmount_ as AddAmount_,0 as ReduceAmount_,");
        cdsTmp.add("concat('商品销售共',convert(count(*),char),'件') as Subject_,h.Remark_,h.Tax_ as TaxAmount_,");
        cdsTmp.add("h.BankName_,h.BankAmount_,h.CashAmount_,h.FastAmount_,h.FastCorpNo_,h.ManageNo_,h.CusCode_");
        cdsTmp.add("from %s h", "TranB1H");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
                "TranB1B");
        // The inclusive upper bound on TBDate_ is always added. The fromDate, objCode and currency
        // filters below are added only when they have a value.
        cdsTmp.add("where h.CorpNo_='%s' and h.TBDate_<='%s' and h.TB_='%s'",
                handle.getCorpNo(), billDate, TBType.BC.name());
        if (fromDate != null && !fromDate.isEmpty()) {
            cdsTmp.add("and h.TBDate_>='%s'", fromDate);
        }
        if (!Utils.isEmpty(objCode)) {
            // objCode is matched against the header customer code. Quotes and backslashes in it
            // are escaped first.
            cdsTmp.add("and h.CusCode_='%s'", escapeSql(objCode));
        }
        if (!Utils.isEmpty(currency)) {
            cdsTmp.add("and h.Currency_='%s'", escapeSql(currency));
        }
        // 根据参数进行过滤
        cdsTmp.add("and ToBill_=%s", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
        // Only documents with Final_=1 are offered. The ToBill_ test above compares the enum
        // ordinal and falls back to 待抛转 when toBill is null, so by default only documents not yet
        // transferred are listed.
        cdsTmp.add("and h.Final_=1");
        cdsTmp.add("group by h.TBNo_");
    }

    @Override
    public void buildSqlDetail(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate,
                               FastDate billDate, String currency, ToBillTypeEnum toBill) {
        // There is no grouping here, so each TranB1B line becomes its own row. Amounts come from
        // the line's BoxOriAmount_, and the line's ManageNo_ is renamed ManageNoB so it does not
        // clash with the header column.
        cdsTmp.add("select h.TBNo_,h.TBDate_,h.CusCode_,h.TB_,h.ManageNo_,h.Currency_,b.It_,b.Desc_,b.Spec_,b.Unit_,b.PartCode_,");
        cdsTmp.add("b.OrdNo_,b.Remark_,b.CWCode_,b.Num_,b.OriUP_,b.BoxOriAmount_ as Amount_,");
        cdsTmp.add("0 as ReduceAmount_,BoxOriAmount_ as AddAmount_,b.ManageNo_ as ManageNoB");
        cdsTmp.add("from %s h", "TranB1H");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
                "TranB1B");
        cdsTmp.add("where h.CorpNo_='%s' and h.TB_='%s'", handle.getCorpNo(), TBType.BC.name());
        // Here the upper date bound is optional, while buildSql always adds it.
        if (billDate != null && !billDate.isEmpty()) {
            cdsTmp.add("and h.TBDate_<='%s'", billDate);
        }
        if (fromDate != null && !fromDate.isEmpty()) {
            cdsTmp.add("and h.TBDate_>='%s'", fromDate);
        }
        if (!Utils.isEmpty(objCode)) {
            cdsTmp.add("and h.CusCode_='%s'", escapeSql(objCode));
        }
        if (!Utils.isEmpty(currency)) {
            cdsTmp.add("and h.Currency_='%s'", escapeSql(currency));
        }
        cdsTmp.add("and ToBill_=%s", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
        cdsTmp.add("and h.Final_=1");
    }

    @Override
    public void writeBillNo(IHandle handle, String billNo, String srcNo, TBStatusEnum status) {
        MysqlQuery ds = openDB(handle, srcNo);
        // A srcNo with no matching header in this corporation is ignored without error.
        if (ds.eof()) {
            return;
        }
        // 已生效 links the bill and marks the document 已抛转. Any other status clears BillNo_ and
        // returns the document to 待抛转, which the default buildSql filter selects again.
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

    /**
     * Loads the full header row for srcNo within the current corporation, so that writeBillNo can
     * edit and post it.
     */
    private MysqlQuery openDB(IHandle handle, String srcNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "TranB1H");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", srcNo).build();
        ds.open();
        return ds;
    }

    private static String escapeSql(String value) {
        // Backslashes are doubled before quotes are, because MySQL treats a backslash inside a
        // quoted string as an escape. For example O'Brien becomes O''Brien and a trailing \
        // becomes \\, so neither can end the literal early.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public void writeBillStatus(IHandle handle, TBType tbType, BillStatusEnum status, String tbNo, Integer it) {
        // 序号为空或为0时更新整张单据的所有明细
        EntityMany.open(handle, Tranb1bEntity.class,
                        (Consumer<SqlWhere>) where -> {
                            where.eq("TBNo_", tbNo);
                            // A null or 0 line number leaves the filter on TBNo_ alone, so every
                            // line of the document is updated; otherwise only line it is.
                            if (it != null && it != 0) {
                                where.eq("It_", it);
                            }
                        })
                .updateAll(item -> item.setBillStatus_(status));
    }

    @Override
    public void changeTBStatus(IHandle handle, List<String> tbNoList, ToBillTypeEnum toBillType,
                               BillSource.BillType billType) {
        // Sets ToBill_ on every header whose TBNo_ is in tbNoList, in one bulk update.
        EntityMany.open(handle, Tranb1hEntity.class,
                        (Consumer<SqlWhere>) where -> where.in("TBNo_", tbNoList))
                .updateAll(item -> item.setToBill_(toBillType));
    }
}
