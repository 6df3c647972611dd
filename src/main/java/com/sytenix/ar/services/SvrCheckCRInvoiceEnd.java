/*
 * Lists one customer's effective crbillh/crbillb lines in a date range that are not fully
 * invoiced, with the uninvoiced part of each line as NotIVAmount_. It also reads that customer's
 * CR row of t_invoice_month_amount for the month of the end date. When that row exists, the head
 * field InitNotIVAmount_ receives its end_amount_ minus the summed NotIVAmount_ of the listed
 * lines. Input is checked by validateHeadIn with the same rules as the invoice-add check.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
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

@Component
@LastModified(name = "李华", date = "2023-11-07")
public class SvrCheckCRInvoiceEnd extends
        CustomEntityService<SvrCheckCRInvoiceEnd.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    // 表头数据输入类
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "起始日期")
        Datetime tb_date_from_;
        @Column(name = "截止日期")
        Datetime tb_date_to_;
        @Column(name = "客户")
        String cus_code_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // 获取截止月份的发票月结金额
        MysqlQuery amountQuery = new MysqlQuery(handle);
        amountQuery.add("select * from %s", "t_invoice_month_amount");

        SqlWhere amountWhere = amountQuery.addWhere();
        amountWhere.eq("corp_no_", handle.getCorpNo());
        amountWhere.eq("tb_", TBType.CR.name());
        // Only the month of the end date is matched, so end_amount_ is the closing uninvoiced
        // total for that month.
        amountWhere.eq("ym_", headIn.tb_date_to_.getYearMonth());
        amountWhere.eq("obj_code_", headIn.cus_code_);
        amountWhere.build();

        amountQuery.openReadonly();

        // 获取未开票的单据明细
        MysqlQuery billQuery = new MysqlQuery(handle);
        billQuery.add("select h.TBNo_,b.It_,h.TBDate_,b.Amount_,b.TaxAmount_,b.IVAmount_");
        billQuery.add(",(b.Amount_-b.IVAmount_) as NotIVAmount_,b.SrcNo_,b.SrcTB_ from %s h", "crbillh");
        billQuery.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");

        SqlWhere billWhere = billQuery.addWhere();
        billWhere.eq("h.CorpNo_", handle.getCorpNo());
        billWhere.between("h.TBDate_", headIn.tb_date_from_, headIn.tb_date_to_);
        billWhere.eq("h.Status_", TBStatusEnum.已生效).in("SrcTB_", InvoiceMonthAmountEntity.listCR);
        billWhere.eq("h.CusCode_", headIn.cus_code_);
        billWhere.build();
        // A raw condition appended after build, relying on build having already opened the WHERE
        // clause; it drops lines whose amount is fully invoiced.
        billQuery.add("and b.Amount_<>b.IVAmount_");

        billQuery.add("order by h.TBDate_");
        billQuery.openReadonly();

        // Without a month-amount row the head gets no InitNotIVAmount_ at all. Otherwise
        // end_amount_ is read from the first matched row; e.g. an end_amount_ of 1000 with listed
        // lines summing 300 gives 700, rounded with Utils.roundTo at -2.
        if (!amountQuery.eof()) {
            double sum = billQuery.records().stream().mapToDouble(t -> t.getDouble("NotIVAmount_")).sum();
            // 期末未开票金额减去期间未开票金额，得到期初未开票金额
            billQuery.head().setValue("InitNotIVAmount_", Utils.roundTo(amountQuery.getDouble("end_amount_") - sum, -2));
        }

        return billQuery.setOk();
    }

    @Override
    protected void validateHeadIn(HeadInEntity headIn) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("客户不允许为空！"), Utils.isEmpty(headIn.cus_code_));
        DataValidateException.stopRun(Lang.as("起始日期不允许为空！"), headIn.tb_date_from_.isEmpty());
        DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), headIn.tb_date_to_.isEmpty());
        // Span check by day difference from subtract: 365 days passes and 366 fails; it follows
        // the empty checks, so both dates are set by then.
        DataValidateException.stopRun(Lang.as("只允许查询一年内的记录！"),
                headIn.tb_date_to_.subtract(Datetime.DateType.Day, headIn.tb_date_from_) > 365);
    }
}
