/*
 * Returns one customer's effective VR invoice lines within a date range of at most a year. Each
 * invoice header is joined to its body rows on company and document number. The rows are filtered
 * to the caller's company and sorted by document date. Each line's amount is rewritten as plain
 * decimal text before the set is returned.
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

import jakarta.persistence.Column;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;

@Component
@LastModified(name = "王小明", date = "2023-11-06")
public class SvrCheckCRInvoiceFinish extends CustomEntityService<SvrCheckCRInvoiceFinish.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // The join yields one row per body line, so an invoice with several lines appears several
        // times with the same TBNo_ and TBDate_.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.TBNo_,h.TBDate_,b.Amount_,b.SrcNo_,b.CRNo_");
        ds.add("from %s h", "t_invoice_h");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_invoice_b");
        // All conditions combine with AND. toDayEnd moves the end date to the last moment of that
        // day, so invoices dated on the end day itself are still included.
        SqlWhere where = ds.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", headIn.tb_date_from_, headIn.tb_date_to_.toDayEnd());
        where.eq("h.TB_", TBType.VR.name());
        where.eq("h.Status_", TBStatusEnum.已生效);
        where.eq("h.ObjCode_", headIn.cus_code_);
        where.build();
        ds.add("order by h.TBDate_");
        ds.openReadonly();
        ds.first();
        while (ds.fetch()) {
            // Amount_ is parsed into a BigDecimal and written back as text, so a stored value such
            // as 1.5E+3 comes out as 1500.
            ds.setValue("Amount_", new BigDecimal(ds.getString("Amount_")).toPlainString());//去除科学计数法
        }
        return ds.setOk();
    }

    @Override
    protected void validateHeadIn(HeadInEntity headIn) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("客户不允许为空！"), Utils.isEmpty(headIn.cus_code_));
        DataValidateException.stopRun(Lang.as("起始日期不允许为空！"), headIn.tb_date_from_.isEmpty());
        DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), headIn.tb_date_to_.isEmpty());
        // The day difference between the two dates may not exceed 365, so a 365-day span passes
        // and a 366-day span is refused.
        DataValidateException.stopRun(Lang.as("只允许查询一年内的记录！"), headIn.tb_date_to_.subtract(Datetime.DateType.Day, headIn.tb_date_from_) > 365);
    }

    /**
     * Request header read by process: the two dates bound the invoice date, and the customer code
     * must equal the header's ObjCode_ exactly.
     */
    public static class HeadInEntity extends CustomEntity {

        @Column(name = "起始日期")
        Datetime tb_date_from_;
        @Column(name = "截止日期")
        Datetime tb_date_to_;
        @Column(name = "客户")
        String cus_code_;

    }
}
