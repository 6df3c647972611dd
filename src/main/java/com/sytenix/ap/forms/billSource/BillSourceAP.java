/*
 * Supplies supplier payment headers from APCashH as sources for accounts-payable statements.
 * getOneSource and buildSql select the same amount columns, so a single payment and a batch read
 * line up. buildSql only appends text to a query that the caller opens later. writeBillNo and
 * changeTBStatus then switch headers between transferred and pending, while writeBillStatus marks
 * reconciliation on the Apcashb lines.
 */
package com.sytenix.ap.forms.billSource;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;

import com.sytenix.cash.entity.Apcashb;
import com.sytenix.cash.entity.Apcashh;

import java.util.List;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.ap.utils.ApBillSource;
import site.diteng.common.ar.entity.BillStatusEnum;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.BillSource;

@Component
public class BillSourceAP implements ApBillSource {

    @Override
    public BillSource.BillType billType() {
        return BillSource.BillType.AP;
    }

    @Override
    public DataSet getOneSource(IHandle handle, String srcNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        // A payment lowers the balance: for Amount_ 500 the row shows ReduceAmount_ 500,
        // AddAmount_ 0 and Amount_ -500, and BillAmount_ is RemainAmount_ minus 500.
        ds.add("select TBNo_,TBDate_,TB_,0 as AddAmount_,Amount_ as ReduceAmount_,Amount_*-1 as Amount_,");
        ds.add("RemainAmount_-Amount_ as BillAmount_,'供应商月结付款' as Subject_,Remark_,ObjCode_ as SupCode_,");
        ds.add("Final_,BillNo_");
        ds.add("from %s", "APCashH");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("TBNo_", srcNo)
                .build();
        ds.open();
        return ds.disableStorage();
    }

    @Override
    public void buildSql(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate, String currency, ToBillTypeEnum toBill) {
        cdsTmp.add("select TBNo_,TBDate_,TB_,0 as AddAmount_,Amount_ as ReduceAmount_,Amount_*-1 as Amount_,");
        cdsTmp.add("RemainAmount_-Amount_ as BillAmount_,'供应商月结付款' as Subject_,Remark_,ObjCode_ as SupCode_");
        cdsTmp.add("from %s", "APCashH");
        // billDate is always applied as the upper date bound here, while the filters below are
        // added only when a value is given.
        cdsTmp.add("where CorpNo_='%s' and TBDate_<='%s' and TB_='%s'", handle.getCorpNo(), billDate, TBType.AP.name());
        if (fromDate != null && !fromDate.isEmpty()) {
            cdsTmp.add("and TBDate_>='%s'", fromDate);
        }
        if (!Utils.isEmpty(objCode)) {
            // Text filters pass through escapeSqlText because they are formatted directly into the
            // SQL string.
            cdsTmp.add("and ObjCode_='%s'", escapeSqlText(objCode));
        }
        if (!Utils.isEmpty(currency)) {
            cdsTmp.add("and Currency_='%s'", escapeSqlText(currency));
        }
        //只读取未抛转的单据
        cdsTmp.add("and ToBill_=%s", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
        // 必须为最终版单据
        cdsTmp.add("and Final_=1 and Offset_=1");
    }

    @Override
    public void writeBillNo(IHandle handle, String billNo, String srcNo, TBStatusEnum status) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "APCashH");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("TBNo_", srcNo)
                .build();
        ds.open();
        // Does nothing when no header matches. Status 已生效 stores billNo and marks the header 已抛转;
        // any other status clears BillNo_ and returns it to 待抛转, which buildSql reads by default.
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
     * An it of null or 0 updates every Apcashb line of tbNo; any other value updates only that
     * line.
     */
    @Override
    public void writeBillStatus(IHandle handle, TBType tbType, BillStatusEnum status, String tbNo, Integer it) {
        EntityMany.open(handle, Apcashb.class, where -> {
            where.eq("TBNo_", tbNo);
            if (it != null && it != 0) {
                where.eq("It_", it);
            }
        }).updateAll(item -> item.setBillStatus_(status));
    }

    /**
     * Bulk-sets ToBill_ on each APCashH header listed in tbNoList.
     */
    @Override
    public void changeTBStatus(IHandle handle, List<String> tbNoList, ToBillTypeEnum toBill, BillSource.BillType billType) {
        EntityMany.open(handle, Apcashh.class, where -> where.in("TBNo_", tbNoList))
                .updateAll(item -> item.setToBill_(toBill));
    }

    /**
     * Doubles backslashes and single quotes so the value stays inside a quoted literal, for
     * example O'Neil becomes O''Neil. Callers only pass values already checked to be non-empty.
     */
    private static String escapeSqlText(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
