/*
 * Supplies office-supply purchase documents from t_office_supply_h, joined to their
 * t_office_supply_b lines, as sources for accounts-payable statements. Both queries group the join
 * back to one row per document and sum the line quantities into the subject text. writeBillNo and
 * changeTBStatus then mark headers as transferred or pending.
 */
package com.sytenix.ap.forms.billSource;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;

import com.sytenix.charge.entity.ChargeOfficeSupplyHEntity;

import java.util.List;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.ap.utils.ApBillSource;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.BillSource;

@Component
@LastModified(name = "王明", date = "2023-12-21")
public class BillSourceAU implements ApBillSource {

    @Override
    public BillSource.BillType billType() {
        return BillSource.BillType.AP;
    }

    @Override
    public DataSet getOneSource(IHandle handle, String srcNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        // A purchase raises the balance, so TOriAmount_ fills both Amount_ and AddAmount_ while
        // ReduceAmount_ is 0.
        ds.add("select h.TBNo_,h.TBDate_,h.TB_,h.TOriAmount_ as Amount_,0 as ReduceAmount_,h.TOriAmount_ as AddAmount_,");
        // The subject embeds the floored total quantity: lines of 2.5 and 3 give 5.
        ds.add("concat('物品进货共',convert(floor(" +
                "sum(b.Num_)),char),'件') as Subject_,h.Remark_,h.SupCode_,");
        ds.add("h.Final_,h.BillNo_");
        ds.add("from %s h", "t_office_supply_h");
        // The inner join leaves out headers that have no lines.
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_office_supply_b");
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo())
                .eq("h.TBNo_", srcNo)
                .build();
        // Collapses the joined lines into one row per document, so the sum above covers the whole
        // document.
        ds.add("group by h.TBNo_");
        ds.open();
        return ds.disableStorage();
    }

    @Override
    public void buildSql(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate, String currency, ToBillTypeEnum toBill) {
        cdsTmp.add("select h.TBNo_,h.TBDate_,h.TB_,h.TOriAmount_ as Amount_,0 as ReduceAmount_,h.TOriAmount_ as AddAmount_,");
        cdsTmp.add("concat('物品进货共',convert(floor(" +
                "sum(b.Num_)),char),'件') as Subject_,h.Remark_,h.SupCode_");
        cdsTmp.add("from %s h", "t_office_supply_h");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_office_supply_b");
        // billDate is always the upper bound. The currency argument is not applied in this query.
        cdsTmp.add("where h.CorpNo_='%s' and h.TBDate_<='%s' and h.TB_='%s'", handle.getCorpNo(), billDate, TBType.AU.name());
        if (fromDate != null && !fromDate.isEmpty()) {
            cdsTmp.add("and h.TBDate_>='%s'", fromDate);
        }
        if (!Utils.isEmpty(objCode)) {
            // Escaped because the value is formatted directly into the SQL text.
            cdsTmp.add("and h.SupCode_='%s'", escapeSqlText(objCode));
        }
        //只读取未抛转的单据
        cdsTmp.add("and ToBill_=%s", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
        // 采购单以现金结算的不进往来
        cdsTmp.add("and h.PayType_=1 and h.Final_=1");
        // Appended after all where conditions, because MySQL requires GROUP BY to follow WHERE.
        cdsTmp.add("group by h.TBNo_");
    }

    @Override
    public void writeBillNo(IHandle handle, String billNo, String srcNo, TBStatusEnum status) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "t_office_supply_h");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("TBNo_", srcNo)
                .build();
        ds.open();
        // Does nothing when no header matches. 已生效 stores billNo and marks the header 已抛转; any
        // other status clears BillNo_ and resets it to 待抛转.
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
     * Bulk-sets ToBill_ on each office-supply header listed in tbNoList.
     */
    @Override
    public void changeTBStatus(IHandle handle, List<String> tbNoList, ToBillTypeEnum toBill, BillSource.BillType billType) {
        EntityMany.open(handle, ChargeOfficeSupplyHEntity.class, where -> where.in("TBNo_", tbNoList))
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
