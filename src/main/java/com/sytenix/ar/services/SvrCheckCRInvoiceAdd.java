/*
 * Lists effective crbillh/crbillb lines for one customer within a date range. Header and body are
 * joined on company and bill number and filtered by the caller's company, the dates, status, the
 * source types in InvoiceMonthAmountEntity.listCR and the customer code. The rows come back oldest
 * first as a read-only dataset. validateHeadIn rejects requests with an empty customer or date, or
 * with a span over 365 days.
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

@Component
@LastModified(name = "李华", date = "2023-11-07")
public class SvrCheckCRInvoiceAdd extends
        CustomEntityService<SvrCheckCRInvoiceAdd.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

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
        MysqlQuery query = new MysqlQuery(handle);

        query.add("select h.TBNo_,h.TBDate_,b.Amount_,b.SrcNo_,b.SrcTB_ from %s h", "crbillh");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");

        // build() has to run before the order by is added, so the conditions land in the WHERE
        // clause ahead of the ordering.
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        where.between("h.TBDate_", headIn.tb_date_from_, headIn.tb_date_to_);
        where.eq("h.Status_", TBStatusEnum.已生效).in("SrcTB_", InvoiceMonthAmountEntity.listCR);
        where.eq("h.CusCode_", headIn.cus_code_);
        where.build();

        query.add("order by h.TBDate_");

        // Opened read-only, so the returned dataset is for display and cannot be posted back
        // through this query.
        query.openReadonly();
        return query.setOk();
    }

    @Override
    protected void validateHeadIn(HeadInEntity headIn) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("客户不允许为空！"), Utils.isEmpty(headIn.cus_code_));
        DataValidateException.stopRun(Lang.as("起始日期不允许为空！"), headIn.tb_date_from_.isEmpty());
        DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), headIn.tb_date_to_.isEmpty());
        // Uses the day difference returned by subtract: a 365-day span passes and 366 fails. It
        // runs after the empty checks, so both dates are set by then.
        DataValidateException.stopRun(Lang.as("只允许查询一年内的记录！"),
                headIn.tb_date_to_.subtract(Datetime.DateType.Day, headIn.tb_date_from_) > 365);
    }
}
