/*
 * Returns one supplier's purchase bill lines in a date range that are not fully invoiced, along
 * with an opening uninvoiced figure in the head. The first query reads the supplier's CP row of
 * t_invoice_month_amount for the start month. The second reads effective bill lines whose Amount_
 * differs from IVAmount_, computing NotIVAmount_ as the difference between them. The head value
 * InitNotIVAmount_ is the month row's end_amount_ minus the total NotIVAmount_ of the returned
 * lines.
 */
package com.sytenix.ap.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.ar.entity.InvoiceMonthAmountEntity;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;

@LastModified(name = "王芳", date = "2023-11-07")
@Component
public class SvrCheckCPInvoiceEnd
        extends CustomEntityService<SvrCheckCPInvoiceEnd.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "起始年月")
        Datetime TBDate_From;
        @Column(name = "截止年月")
        Datetime TBDate_To;
        @Column(name = "厂商代码")
        String sup_code_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {

        // 累计发票金额
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "t_invoice_month_amount");
        SqlWhere where2 = ds.addWhere();
        where2.eq("corp_no_", handle.getCorpNo());
        where2.eq("tb_", TBType.CP.name());
        // Only the year-month of TBDate_From is used, so the start month's row is read whatever
        // TBDate_To is.
        where2.eq("ym_", headIn.TBDate_From.getYearMonth());
        where2.eq("obj_code_", headIn.sup_code_);
        where2.build();
        ds.openReadonly();

        // 当前发票金额
        MysqlQuery ds2 = new MysqlQuery(handle);
        ds2.add("select h.TBNo_,b.It_,h.TBDate_,b.Amount_,b.TaxAmount_,b.IVAmount_");
        ds2.add(",(b.Amount_-b.IVAmount_) as NotIVAmount_,b.SrcNo_,b.SrcTB_ from %s h", "cpbillh");
        ds2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "cpbillb");
        SqlWhere where = ds2.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", headIn.TBDate_From, headIn.TBDate_To.toDayEnd());
        where.eq("h.Status_", TBStatusEnum.已生效)
                .in("SrcTB_", InvoiceMonthAmountEntity.listCP);
        where.eq("h.SupCode_", headIn.sup_code_);
        where.build();
        // This condition is appended after build(), so it extends the WHERE clause that build()
        // already wrote; a line with Amount_ 500 and IVAmount_ 500 is dropped.
        ds2.add("and b.Amount_<>b.IVAmount_");
        ds2.add("order by h.TBDate_");
        ds2.openReadonly();

        // InitNotIVAmount_ is set only when a month row exists. For example, an end_amount_ of
        // 1000 with lines whose NotIVAmount_ is 300 and 200 gives 500, rounded with
        // Utils.roundTo(…, -2).
        if (!ds.eof()) {
            double sum = ds2.records().stream()
                    .mapToDouble(t -> t.getDouble("NotIVAmount_"))
                    .sum();
            ds2.head().setValue("InitNotIVAmount_",
                    Utils.roundTo(ds.getDouble("end_amount_") - sum, -2));
        }

        return ds2.setOk();
    }

    @Override
    protected void validateHeadIn(HeadInEntity headIn) throws DataValidateException {
        // A blank supplier is not rejected here, and the dates are tested with isEmpty rather than
        // for null.
        DataValidateException.stopRun(Lang.as("起始日期不允许为空！"), headIn.TBDate_From.isEmpty());
        DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), headIn.TBDate_To.isEmpty());
        DataValidateException.stopRun(Lang.as("只允许查询一年内的记录！"),
                headIn.TBDate_To.subtract(Datetime.DateType.Day, headIn.TBDate_From) > 365);
    }
}
