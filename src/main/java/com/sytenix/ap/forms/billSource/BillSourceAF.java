/*
 * Supplies accounts-payable source rows from ware_afh headers joined to ware_afb lines and writes
 * billing state back to them. getOneSource and buildSql give one grouped row per header, and its
 * Subject_ carries the line count. writeBillNo and changeTBStatus mark headers, while
 * writeBillStatus marks lines as reconciled through IsBill_. CashAmount_ is always reported as 0.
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

import com.sytenix.pa.entity.WareAFBEntity;
import com.sytenix.pa.entity.WareAFHEntity;

import java.util.List;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.ap.utils.ApBillSource;
import site.diteng.common.ar.entity.BillStatusEnum;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.BillSource;

@Component
@LastModified(name = "张三", date = "2023-12-21")
public class BillSourceAF implements ApBillSource {

    @Override
    public BillSource.BillType billType() {
        return BillSource.BillType.AP;
    }

    @Override
    public DataSet getOneSource(IHandle handle, String srcNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        // The inner join with group by yields at most one row for srcNo, and its count(*) is the
        // line count, e.g. 2 ware_afb lines give 2. A header with no lines returns an empty set.
        ds.add("select h.TBNo_,h.TBDate_,h.TB_,h.TOriAmount_ as Amount_,h.TOriAmount_ as AddAmount_,0 as ReduceAmount_,");
        ds.add("concat('固定资产进库共',convert(count(*),char)) as Subject_,h.Remark_,0 as CashAmount_,h.SupCode_,");
        ds.add("h.Final_,h.BillNo_");
        ds.add("from %s h", "ware_afh");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ware_afb");
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", srcNo).build();
        ds.add("group by h.TBNo_");
        ds.open();
        return ds.disableStorage();
    }

    @Override
    public void buildSql(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate,
                         String currency, ToBillTypeEnum toBill) {
        // TOriAmount_ fills both Amount_ and AddAmount_, and ReduceAmount_ is 0. Only appends SQL
        // for the caller to open.
        cdsTmp.add("select h.TBNo_,h.TBDate_,h.TB_,h.TOriAmount_ as Amount_,h.TOriAmount_ as AddAmount_,0 as ReduceAmount_,");
        cdsTmp.add("concat('固定资产进库共',convert(count(*),char)) as Subject_,h.Remark_,0 as CashAmount_,h.SupCode_");
        cdsTmp.add("from %s h", "ware_afh");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ware_afb");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).eq("h.TB_", TBType.AF.name());
        // The currency argument does not narrow this query. An empty objCode lists all suppliers.
        if (!Utils.isEmpty(objCode))
            where.eq("h.SupCode_", objCode);
        where.build();
        // Must follow where.build(), since these conditions continue its WHERE clause. billDate is
        // added even when it is empty.
        cdsTmp.add("and h.TBDate_<='%s'", billDate);
        if (fromDate != null && !fromDate.isEmpty())
            cdsTmp.add("and h.TBDate_>='%s'", fromDate);
        // A null toBill defaults to the ordinal of 待抛转, which is compared against the stored
        // ordinal.
        cdsTmp.add("and ToBill_=%s", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
        cdsTmp.add("and h.Final_=1");
        cdsTmp.add("group by h.TBNo_");
    }

    @Override
    public void writeBillNo(IHandle handle, String billNo, String srcNo, TBStatusEnum status) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "ware_afh");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", srcNo).build();
        ds.open();
        if (!ds.eof()) {
            // 已生效 links billNo and sets 已抛转. Other statuses clear the link and restore 待抛转. If no
            // row is found, nothing is written.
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
        // Sets IsBill_ to true only for 已对账. A null or 0 it covers every line of tbNo; any other
        // value covers only that line.
        EntityMany.open(handle, WareAFBEntity.class, (SqlWhere where) -> {
            where.eq("TBNo_", tbNo);
            if (it != null && it != 0)
                where.eq("It_", it);
        }).updateAll(item -> item.setIsBill_(status == BillStatusEnum.已对账));
    }

    @Override
    public void changeTBStatus(IHandle handle, List<String> tbNoList, ToBillTypeEnum toBill, BillSource.BillType billType) {
        // Only the header ToBill_ changes; ware_afb lines keep their values.
        EntityMany.open(handle, WareAFHEntity.class, (SqlWhere where) -> where.in("TBNo_", tbNoList))
                .updateAll(item -> item.setToBill_(toBill));
    }
}
