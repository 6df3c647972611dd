/*
 * Supplies accounts-payable source rows from TranC2H headers joined to TranC2B lines and writes
 * bill links back to those headers. The header's DeptCode_ is reported in the SupCode_ column.
 * getOneSource and buildSql give one grouped row per header, with its line count in Subject_.
 * writeBillNo and changeTBStatus then mark headers as billed or not, and all tracking here stays
 * on the header's ToBill_ and BillNo_.
 */
package com.sytenix.ap.forms.billSource;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;

import java.util.List;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.ap.utils.ApBillSource;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.stock.entity.Tranc2hEntity;

@Component
@LastModified(name = "张三", date = "2023-12-21")
public class BillSourceAD implements ApBillSource {

    @Override
    public BillSource.BillType billType() {
        return BillSource.BillType.AP;
    }

    @Override
    public DataSet getOneSource(IHandle handle, String srcNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.TBNo_,h.TBDate_,h.TB_,h.TOriAmount_ as Amount_,h.TOriAmount_ as AddAmount_,0 as ReduceAmount_,");
        // DeptCode_ is aliased to SupCode_ so callers read the counterpart from the same column as
        // other sources. count(*) is the number of joined lines, e.g. 4 lines give 4 in Subject_.
        ds.add("concat('委外商品完工入库共',convert(count(*),char),'件') as Subject_,h.Remark_,h.CashAmount_,h.DeptCode_ as SupCode_,");
        ds.add("h.Final_,h.BillNo_");
        ds.add("from %s h", "TranC2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", srcNo).build();
        ds.add("group by h.TBNo_");
        ds.open();
        return ds.disableStorage();
    }

    @Override
    public void buildSql(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate,
                         String currency, ToBillTypeEnum toBill) {
        // Amount_ and AddAmount_ both take TOriAmount_, and ReduceAmount_ is 0. Only appends SQL;
        // the caller opens cdsTmp.
        cdsTmp.add("select h.TBNo_,h.TBDate_,h.TB_,h.TOriAmount_ as Amount_,h.TOriAmount_ as AddAmount_,0 as ReduceAmount_,");
        cdsTmp.add("concat('委外商品完工入库共',convert(count(*),char),'件') as Subject_,h.Remark_,h.CashAmount_,h.DeptCode_ as SupCode_");
        cdsTmp.add("from %s h", "TranC2H");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).eq("h.TB_", TBType.AD.name()).eq("h.DeptCode_", objCode);
        // DeptCode_ is matched to objCode even when objCode is empty, while currency is filtered
        // only when it is given.
        if (!Utils.isEmpty(currency))
            where.eq("h.Currency_", currency);
        where.build();
        // These conditions extend the WHERE clause built above, so they must follow where.build().
        // billDate is added even when it is empty.
        cdsTmp.add("and h.TBDate_<='%s'", billDate);
        if (fromDate != null && !fromDate.isEmpty())
            cdsTmp.add("and h.TBDate_>='%s'", fromDate);
        // A null toBill means the ordinal of 待抛转.
        cdsTmp.add("and ToBill_=%s", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
        cdsTmp.add("and h.Final_=1");
        cdsTmp.add("group by h.TBNo_");
    }

    @Override
    public void writeBillNo(IHandle handle, String billNo, String srcNo, TBStatusEnum status) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "TranC2H");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", srcNo).build();
        ds.open();
        if (!ds.eof()) {
            // 已生效 links the bill and sets 已抛转. Any other status clears BillNo_ and resets ToBill_
            // to 待抛转. A missing header is left alone.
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
    public void changeTBStatus(IHandle handle, List<String> tbNoList, ToBillTypeEnum toBill, BillSource.BillType billType) {
        // Updates ToBill_ on each listed TranC2H header in one pass, leaving TranC2B lines as they
        // are.
        EntityMany.open(handle, Tranc2hEntity.class, (SqlWhere where) -> where.in("TBNo_", tbNoList))
                .updateAll(item -> item.setToBill_(toBill));
    }
}
