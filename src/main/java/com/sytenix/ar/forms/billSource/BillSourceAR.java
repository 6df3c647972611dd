/*
 * Supplies receivable-bill candidates from ARCashH cash-receipt headers of type AR, reading the
 * header table alone without a line join. buildSql appends SQL to the caller's query, and
 * getOneSource reads one document. writeBillNo and changeTBStatus update the ToBill_ column that
 * buildSql filters on, while writeBillStatus marks ARCashB lines.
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

import com.sytenix.cash.entity.Arcashb;
import com.sytenix.cash.entity.Arcashh;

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
@LastModified(name = "赵六", date = "2024-03-29")
public class BillSourceAR implements ArBillSource {

    @Override
    public BillSource.BillType billType() {
        return BillSource.BillType.AR;
    }

    @Override
    public DataSet getOneSource(IHandle handle, String srcNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        // Amount_ is negated, ReduceAmount_ keeps it positive and AddAmount_ is 0.
        ds.add("select TBNo_,TBDate_,TB_,0 as AddAmount_,Amount_ as ReduceAmount_,Amount_*-1 as Amount_,");
        // BillAmount_ is RemainAmount_ minus Amount_; for example, RemainAmount_ 500 and Amount_
        // 200 give BillAmount_ 300 and Amount_ -200.
        ds.add("RemainAmount_-Amount_ as BillAmount_,'客户月结收款' as Subject_,Remark_,ManageNo_,");
        // The table's ObjCode_ is returned as CusCode_, and CardNo_ takes the ObjCode_ name.
        ds.add("CardNo_ as ObjCode_,ObjCode_ as CusCode_,Final_,BillNo_");
        ds.add("from %s", "ARCashH");
        // No grouping is needed because each ARCashH row already is one document.
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", srcNo).build();
        ds.open();
        return ds.disableStorage();
    }

    @Override
    public void buildSql(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate, String currency, ToBillTypeEnum toBill) {
        cdsTmp.add("select TBNo_,TBDate_,TB_,0 as AddAmount_,Amount_ as ReduceAmount_,Amount_*-1 as Amount_,");
        cdsTmp.add("RemainAmount_-Amount_ as BillAmount_,");
        cdsTmp.add("'客户月结收款' as Subject_,Remark_,ManageNo_,CardNo_ as ObjCode_,ObjCode_ as CusCode_");
        cdsTmp.add("from %s", "ARCashH");
        // The customer filter uses the table's ObjCode_, which is the column exposed as CusCode_.
        SqlWhere where = cdsTmp.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", TBType.AR.name());
        if (!Utils.isEmpty(objCode)) {
            where.eq("ObjCode_", objCode);
        }
        if (!Utils.isEmpty(currency)) {
            where.eq("Currency_", currency);
        }
        where.build();
        // billDate is always appended, so it must be supplied; fromDate is optional.
        cdsTmp.add("and TBDate_<='%s'", billDate);
        if (fromDate != null && !fromDate.isEmpty()) {
            cdsTmp.add("and TBDate_>='%s'", fromDate);
        }
        cdsTmp.add("and ToBill_=%s", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
        // Besides requiring Final_=1, this also requires Offset_=1, so only receipts with that
        // flag are listed.
        cdsTmp.add("and Final_=1 and Offset_=1");
    }

    @Override
    public void writeBillNo(IHandle handle, String billNo, String srcNo, TBStatusEnum status) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "ARCashH");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", srcNo).build();
        ds.open();
        if (!ds.eof()) {
            // 已生效 stores the bill number and marks the receipt 已抛转. Other statuses clear BillNo_
            // and reset ToBill_ to 待抛转.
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
        // Updates the ARCashB lines of tbNo, all of them when It_ is null or 0.
        EntityMany.open(handle, Arcashb.class, (Consumer<SqlWhere>) where -> {
            where.eq("TBNo_", tbNo);
            if (it != null && it != 0)
                where.eq("It_", it);
        }).updateAll(item -> {
            item.setBillStatus_(status);
        });
    }

    @Override
    public void changeTBStatus(IHandle handle, List<String> tbNoList, ToBillTypeEnum toBill, BillSource.BillType billType) {
        // Applies toBill to every ARCashH header whose number is in tbNoList.
        EntityMany.open(handle, Arcashh.class, (Consumer<SqlWhere>) where -> {
            where.in("TBNo_", tbNoList);
        }).updateAll(item -> {
            item.setToBill_(toBill);
        });
    }
}
