/*
 * Supplies accounts-receivable source rows from the APDeptH table for RB records and presents each
 * one as a reduction of the customer balance. getOneSource reads a single record, and buildSql
 * appends a filtered listing query to a query object that the caller owns. writeBillNo,
 * changeTBStatus and writeBillStatus write back the link state on head or body records once a bill
 * is generated or cancelled. getOneSource, buildSql and writeBillNo limit their rows to the
 * handle's corporation number.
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

import com.sytenix.charge.entity.Apdeptb;
import com.sytenix.charge.entity.Apdepth;

import java.util.List;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.ar.entity.BillStatusEnum;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.ArBillSource;
import site.diteng.common.ar.services.BillSource;

@Component
@LastModified(name = "Alice", date = "2023-12-21")
public class BillSourceRB implements ArBillSource {

    @Override
    public BillSource.BillType billType() {
        return BillSource.BillType.AR;
    }

    @Override
    public DataSet getOneSource(IHandle handle, String srcNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        // Amount_ is the negated original amount while ReduceAmount_ keeps it positive, so an
        // OriAmount_ of 100 yields Amount_ -100, AddAmount_ 0 and ReduceAmount_ 100.
        ds.add("select TBNo_,TBDate_,TB_,-OriAmount_ as Amount_,0 as AddAmount_,OriAmount_ as ReduceAmount_,");
        ds.add("CardNo_ as ObjCode_,DeptCode_ as CusCode_,Final_,BillNo_,'客户余额调整-减少' as Subject_,Remark_,ManageNo_");
        ds.add("from %s", "APDeptH");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", srcNo).build();
        ds.open();

        return ds.disableStorage();
    }

    /**
     * The method only appends SQL to cdsTmp; the caller opens it. The raw "and" clauses below
     * depend on build() having already emitted a WHERE, which it does because CorpNo_ and TB_ are
     * always set.
     */
    @Override
    public void buildSql(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate, String currency, ToBillTypeEnum toBill) {
        cdsTmp.add("select TBNo_,TBDate_,TB_,-OriAmount_ as Amount_,0 as AddAmount_,");
        cdsTmp.add("OriAmount_ as ReduceAmount_,CardNo_ as ObjCode_,DeptCode_ as CusCode_,");
        cdsTmp.add("'客户余额调整-减少' as Subject_,Remark_,ManageNo_ from %s", "APDeptH");
        SqlWhere where = cdsTmp.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", TBType.RB.name());
        // An empty objCode or currency adds no filter, so every customer or currency matches.
        if (!Utils.isEmpty(objCode))
            where.eq("DeptCode_", objCode);
        if (!Utils.isEmpty(currency))
            where.eq("Currency_", currency);
        where.build();
        // The bill date is an inclusive upper bound, and the lower bound is added only when
        // fromDate is present and not empty.
        cdsTmp.add("and TBDate_<='%s'", billDate);
        if (fromDate != null && !fromDate.isEmpty())
            cdsTmp.add("and TBDate_>='%s'", fromDate);
        // A null toBill falls back to the 待抛转 ordinal, which selects records not yet carried into
        // a bill.
        cdsTmp.add("and ToBill_=%s", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
        cdsTmp.add("and Final_=1");
    }

    @Override
    public void buildSqlDetail(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate, String currency, ToBillTypeEnum toBill) {
        // The detail query is the same as the summary query for this source.
        buildSql(handle, cdsTmp, objCode, fromDate, billDate, currency, toBill);
    }

    @Override
    public void writeBillNo(IHandle handle, String billNo, String srcNo, TBStatusEnum status) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "APDeptH");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", srcNo).build();
        ds.open();
        // An unknown srcNo leaves the table unchanged.
        if (!ds.eof()) {
            // Only 已生效 links the bill and marks the record 已抛转; any other status clears BillNo_
            // and resets ToBill_ to 待抛转.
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

    public void writeBillStatus(IHandle handle, TBType tbType, BillStatusEnum status, String tbNo, Integer it) {
        EntityMany.open(handle, Apdeptb.class, (Consumer<SqlWhere>) where -> {
                    where.eq("TBNo_", tbNo);
                    if (it != null && it != 0) {
                        where.eq("It_", it);
                    }
                })
                .updateAll(item -> {
                    item.setBillStatus_(status);
                });
    }

    @Override
    public void changeTBStatus(IHandle handle, List<String> tbNoList, ToBillTypeEnum toBill, BillSource.BillType billType) {
        // Every Apdepth head whose TBNo_ is in the list gets the same toBill value; billType is
        // not used.
        EntityMany.open(handle, Apdepth.class, (Consumer<SqlWhere>) where -> where.in("TBNo_", tbNoList))
                .updateAll(item -> {
                    item.setToBill_(toBill);
                });
    }

}
