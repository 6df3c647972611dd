/*
 * Lists the effective purchase bill lines of one company within a date range, joining bill heads
 * and bodies. It keeps lines whose SrcTB_ is in InvoiceMonthAmountEntity.listCP and filters by
 * supplier when one is given. Rows come back ordered by bill date, with Amount_ rendered as a
 * plain decimal string. validateHeadIn requires a supplier and both dates, and it caps the span at
 * 365 days.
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

import java.math.BigDecimal;
import java.util.List;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;

@Component
@LastModified(name = "李明", date = "2023-11-02")
public class SvrCheckCPInvoiceAdd
        extends CustomEntityService<SvrCheckCPInvoiceAdd.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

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
    protected DataSet process(IHandle handle, HeadInEntity headIn,
                              List<EmptyEntity> bodyIn) throws DataException {

        // 查询数据
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.TBNo_,h.TBDate_,b.Amount_,b.SrcNo_,b.SrcTB_");
        ds.add("from %s h", "cpbillh");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "cpbillb");
        // TBDate_To is extended to the end of its day, so bills dated later on the last day are
        // still included.
        SqlWhere where = ds.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", headIn.TBDate_From, headIn.TBDate_To.toDayEnd());
        where.eq("h.Status_", TBStatusEnum.已生效)
                .in("SrcTB_", InvoiceMonthAmountEntity.listCP);
        if (!Utils.isEmpty(headIn.sup_code_)) {
            where.eq("h.SupCode_", headIn.sup_code_);
        }
        where.build();
        ds.add("order by h.TBDate_");
        ds.openReadonly();

        ds.first();
        // Each Amount_ is passed through BigDecimal so that a value printed in exponent form, such
        // as 1.0E7, is returned as 10000000.
        while (ds.fetch()) {
            ds.setValue("Amount_", new BigDecimal(ds.getString("Amount_")).toPlainString());
        }

        return ds.setOk();
    }

    @Override
    protected void validateHeadIn(HeadInEntity headIn) throws DataValidateException {
        // The checks run in order and stop at the first failure. The null checks must come before
        // the span check, because that check calls subtract on both dates.
        DataValidateException.stopRun(Lang.as("供应商不允许为空！"), Utils.isEmpty(headIn.sup_code_));
        DataValidateException.stopRun(Lang.as("起始日期不允许为空！"), headIn.TBDate_From == null);
        DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), headIn.TBDate_To == null);
        // A span of exactly 365 days passes; a span of 366 days is rejected.
        DataValidateException.stopRun(Lang.as("只允许查询一年内的记录！"), headIn.TBDate_To.subtract(Datetime.DateType.Day, headIn.TBDate_From) > 365);
    }
}
