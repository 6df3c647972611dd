/*
 * Supplies receivable-bill source data for RA documents straight from the APDeptH header table,
 * with no join and no grouping. Each row has a fixed subject text and treats OriAmount_ as a pure
 * increase, and DeptCode_ fills the CusCode_ column. buildSql and buildSqlDetail append the same
 * query to a query the caller owns and opens. writeBillNo, writeBillStatus and changeTBStatus
 * write the outcome back to the APDeptH header and to the Apdeptb lines.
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
@LastModified(name = "张明", date = "2023-12-21")
public class BillSourceRA implements ArBillSource {

    @Override
    public BillSource.BillType billType() {
        return BillSource.BillType.AR;
    }

    @Override
    public DataSet getOneSource(IHandle handle, String srcNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select TBNo_,TBDate_,TB_,OriAmount_ as Amount_,OriAmount_ as AddAmount_,0 as ReduceAmount_,");
        // DeptCode_ is returned under the name CusCode_, so the result uses the same column name
        // as the sales sources.
        ds.add("CardNo_ as ObjCode_,DeptCode_ as CusCode_,Final_,BillNo_,'客户余额调整-增加' as Subject_,Remark_,ManageNo_");
        ds.add("from %s", "APDeptH");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", srcNo).build();
        ds.open();
        return ds.disableStorage();
    }

    @Override
    public void buildSql(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate,
                         FastDate billDate, String currency, ToBillTypeEnum toBill) {
        cdsTmp.add("select TBNo_,TBDate_,TB_,OriAmount_ as Amount_,OriAmount_ as AddAmount_,");
        cdsTmp.add("0 as ReduceAmount_,CardNo_ as ObjCode_,DeptCode_ as CusCode_,");
        // The subject is a fixed text rather than a line count, because no lines are joined.
        cdsTmp.add("'客户余额调整-增加' as Subject_,Remark_,ManageNo_ from %s", "APDeptH");
        cdsTmp.add("where CorpNo_='%s' and TBDate_<='%s' and TB_='%s'",
                handle.getCorpNo(), billDate, TBType.RA.name());
        if (fromDate != null && !fromDate.isEmpty()) {
            cdsTmp.add("and TBDate_>='%s'", fromDate);
        }
        if (!Utils.isEmpty(objCode)) {
            // objCode is compared with DeptCode_, the column this source exposes as CusCode_.
            cdsTmp.add("and DeptCode_='%s'", escapeSql(objCode));
        }
        if (!Utils.isEmpty(currency)) {
            cdsTmp.add("and Currency_='%s'", escapeSql(currency));
        }
        // 根据参数进行过滤
        cdsTmp.add("and ToBill_=%s", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
        // Only documents with Final_=1 are listed. With toBill null, the ToBill_ test above falls
        // back to the 待抛转 ordinal.
        cdsTmp.add("and Final_=1");
    }

    private static String escapeSql(String value) {
        // Doubles backslashes before single quotes, so for example x\' becomes x\\'' and cannot
        // close the literal.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * The rows buildSqlDetail produces are therefore header rows, one per document.
     */
    @Override
    public void buildSqlDetail(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate,
                               FastDate billDate, String currency, ToBillTypeEnum toBill) {
        // 明细查询与汇总查询相同
        this.buildSql(handle, cdsTmp, objCode, fromDate, billDate, currency, toBill);
    }

    @Override
    public void writeBillNo(IHandle handle, String billNo, String srcNo, TBStatusEnum status) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "APDeptH");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", srcNo).build();
        ds.open();
        // A srcNo with no APDeptH row in this corporation is ignored without error.
        if (ds.eof()) {
            return;
        }
        // 已生效 records billNo and sets 已抛转. Any other status clears BillNo_ and sets 待抛转, so
        // buildSql's default filter lists the document again.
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
        EntityMany.open(handle, Apdeptb.class,
                        (Consumer<SqlWhere>) where -> {
                            where.eq("TBNo_", tbNo);
                            // A null or 0 line number updates every Apdeptb row of the document;
                            // otherwise only row it is updated.
                            if (it != null && it != 0) {
                                where.eq("It_", it);
                            }
                        })
                .updateAll(item -> item.setBillStatus_(status));
    }

    @Override
    public void changeTBStatus(IHandle handle, List<String> tbNoList, ToBillTypeEnum toBill,
                               BillSource.BillType billType) {
        // Sets ToBill_ on every Apdepth header whose TBNo_ is in tbNoList.
        EntityMany.open(handle, Apdepth.class,
                        (Consumer<SqlWhere>) where -> where.in("TBNo_", tbNoList))
                .updateAll(item -> item.setToBill_(toBill));
    }
}
