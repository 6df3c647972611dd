/*
 * Exposes APDeptH documents of type PB as payable bill sources that lower the supplier balance, so
 * their amounts come out negated. buildSql or buildSqlDetail appends a filtered select to a query
 * owned by the caller. The write-back methods later record the statement number, the per-line
 * billing status and the transfer flag on the same documents.
 */
package com.sytenix.ap.forms.billSource;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;

import com.sytenix.charge.entity.Apdeptb;
import com.sytenix.charge.entity.Apdepth;

import java.util.List;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.ap.utils.ApBillSource;
import site.diteng.common.ar.entity.BillStatusEnum;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.BillSource;

@Component
public class BillSourcePB implements ApBillSource {
    @Override
    public BillSource.BillType billType() {
        return BillSource.BillType.AP;
    }

    @Override
    public DataSet getOneSource(IHandle handle, String srcNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        // Amount_ is the negated OriAmount_, AddAmount_ is 0 and ReduceAmount_ is OriAmount_, so
        // an OriAmount_ of 100 gives -100, 0 and 100.
        ds.add("select TBNo_,TBDate_,TB_,-OriAmount_ as Amount_,0 as AddAmount_,OriAmount_ as ReduceAmount_,");
        ds.add("'供应商余额调整-减少' as Subject_,Remark_,DeptCode_ as SupCode_,Final_,BillNo_");
        ds.add("from %s", "APDeptH");
        // Matching on CorpNo_ as well keeps the lookup within the session's corporation.
        ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("TBNo_", srcNo)
                .build();
        ds.open();
        return ds.disableStorage();
    }

    @Override
    public void buildSql(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate,
                         String currency, ToBillTypeEnum toBill) {

        cdsTmp.add("select TBNo_,TBDate_,TB_,-OriAmount_ as Amount_,0 as AddAmount_,OriAmount_ as ReduceAmount_,");
        cdsTmp.add("'供应商余额调整-减少' as Subject_,Remark_,DeptCode_ as SupCode_ from %s", "APDeptH");
        // Rows must be dated on or before billDate and carry the PB type name in TB_.
        cdsTmp.add("where CorpNo_='%s' and TBDate_<='%s' and TB_='%s'",
                handle.getCorpNo(), billDate, TBType.PB.name());
        // fromDate is optional; when it is null or empty, every earlier date qualifies.
        if (fromDate != null && !fromDate.isEmpty())
            cdsTmp.add("and TBDate_>='%s'", fromDate);
        if (!Utils.isEmpty(objCode)) {
            cdsTmp.add("and DeptCode_='%s'", escapeLiteral(objCode));
        }
        if (!Utils.isEmpty(currency)) {
            cdsTmp.add("and Currency_='%s'", escapeLiteral(currency));
        }
        // The stored ToBill_ is compared with the enum ordinal; a null toBill defaults to 待抛转, the
        // state writeBillNo gives to documents it unlinks.
        cdsTmp.add("and ToBill_=%s", toBill == null ? ToBillTypeEnum.待抛转.ordinal() : toBill.ordinal());
        cdsTmp.add("and Final_=1");
    }

    /**
     * Escapes a value for a single-quoted SQL literal by doubling backslashes and quotes, so a'b
     * becomes a''b; a null value throws NullPointerException.
     */
    private static String escapeLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Details use the same one-row-per-document query as the summary.
     */
    @Override
    public void buildSqlDetail(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate,
                               String currency, ToBillTypeEnum toBill) {
        this.buildSql(handle, cdsTmp, objCode, fromDate, billDate, currency, toBill);
    }

    @Override
    public void writeBillNo(IHandle handle, String billNo, String srcNo, TBStatusEnum status) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "APDeptH");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("TBNo_", srcNo)
                .build();
        ds.open();
        // When srcNo is not found in the corporation, nothing is written.
        if (!ds.eof()) {
            // 已生效，回写对账单号并标记为已抛转
            if (status == TBStatusEnum.已生效) {
                ds.edit();
                ds.setValue("BillNo_", billNo);
                ds.setValue("ToBill_", ToBillTypeEnum.已抛转);
                ds.post();
            } else {
                // 其他情况清空对账单号
                ds.edit();
                // Clearing BillNo_ and resetting ToBill_ lets buildSql with a null toBill select
                // the document again.
                ds.setValue("BillNo_", "");
                ds.setValue("ToBill_", ToBillTypeEnum.待抛转);
                ds.post();
            }
        }
    }


    @Override
    public void writeBillStatus(IHandle handle, TBType tbType, BillStatusEnum status, String tbNo, Integer it) {
        EntityMany.open(handle, Apdeptb.class, where -> {
                    where.eq("TBNo_", tbNo);
                    // A zero or null it means every line of tbNo gets the new status.
                    if (it != null && it != 0) {
                        where.eq("It_", it);
                    }
                })
                .updateAll(item -> item.setBillStatus_(status));
    }

    @Override
    public void changeTBStatus(IHandle handle, List<String> tbNoList, ToBillTypeEnum toBill,
                               BillSource.BillType billType) {
        // Updates ToBill_ on each Apdepth header whose TBNo_ appears in tbNoList.
        EntityMany.open(handle, Apdepth.class, where -> {
            where.in("TBNo_", tbNoList);
        }).updateAll(item -> {
            item.setToBill_(toBill);
        });
    }
}
