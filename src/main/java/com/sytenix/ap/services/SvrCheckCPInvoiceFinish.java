/*
 * Lists the effective VP-type invoice lines of one company in a date range, ordered by invoice
 * date and filtered by supplier when one is given. The Amount_ of red invoices, flagged by IsRed_,
 * is negated, and every Amount_ is returned as a plain decimal string. validateHeadIn requires
 * both dates and limits the span to 365 days.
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

import jakarta.persistence.Column;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;

@Component
@LastModified(name = "李明", date = "2024-01-25")
public class SvrCheckCPInvoiceFinish
        extends CustomEntityService<SvrCheckCPInvoiceFinish.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "起始年月")
        Datetime TBDate_From; // 起始年月
        @Column(name = "截止年月")
        Datetime TBDate_To; // 截止年月
        @Column(name = "厂商代码")
        String sup_code_; // 厂商代码
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // 查询数据
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.TBNo_,h.TBDate_,b.Amount_,b.SrcNo_,b.CRNo_,h.IsRed_");
        ds.add("from %s h", "t_invoice_h");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_invoice_b");
        SqlWhere where = ds.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", headIn.TBDate_From, headIn.TBDate_To.toDayEnd());
        where.eq("h.TB_", TBType.VP.name());
        where.eq("h.Status_", TBStatusEnum.已生效);
        // The supplier filter applies to ObjCode_ on the invoice head and is added only when a
        // code is supplied.
        if (!Utils.isEmpty(headIn.sup_code_)) {
            where.eq("h.ObjCode_", headIn.sup_code_);
        }
        where.build();
        ds.add("order by h.TBDate_");
        ds.openReadonly();

        ds.first();
        while (ds.fetch()) {
            // For a red line with an Amount_ of 150.5 the value becomes -150.5; all other lines
            // keep their sign.
            double amount = ds.getBoolean("IsRed_") ? ds.getDouble("Amount_") * -1 : ds.getDouble("Amount_");
            // String.valueOf can give exponent form such as 1.0E7; passing it through BigDecimal
            // yields 10000000 instead.
            ds.setValue("Amount_", new BigDecimal(String.valueOf(amount)).toPlainString());
        }

        return ds.setOk();
    }

    @Override
    protected void validateHeadIn(HeadInEntity headIn) throws DataValidateException {
        // Both dates must be non-empty before the span check, which subtracts TBDate_From from
        // TBDate_To in days and rejects any span over 365.
        DataValidateException.stopRun(Lang.as("起始日期不允许为空！"), headIn.TBDate_From.isEmpty());
        DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), headIn.TBDate_To.isEmpty());
        DataValidateException.stopRun(Lang.as("只允许查询一年内的记录！"),
                headIn.TBDate_To.subtract(Datetime.DateType.Day, headIn.TBDate_From) > 365);
    }
}
