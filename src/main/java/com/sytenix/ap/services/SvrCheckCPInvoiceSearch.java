/*
 * Summarises the CP rows of t_invoice_month_amount per supplier over a year-month range, joined to
 * supinfo for the short name. Rows can be narrowed to one supplier, or by a search text matched
 * against the code, PYCode_, short name or contact. The query is ordered by month, so the loop
 * keeps each supplier's first-month row and folds the later months into it. The result has one row
 * per supplier with totals for the range, and all four amounts are then turned into plain decimal
 * strings.
 */
package com.sytenix.ap.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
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

import site.diteng.common.admin.other.TBType;

@Component
@LastModified(name = "李明", date = "2023-11-02")
public class SvrCheckCPInvoiceSearch
        extends CustomEntityService<SvrCheckCPInvoiceSearch.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "起始年月")
        String YMFrom;
        @Column(name = "截止年月")
        String YMTo;
        @Column(name = "厂商代码")
        String sup_code_;
        @Column(name = "查询条件")
        String searchText_;
        @Column(name = "载入笔数")
        Integer MaxRecord_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn,
                              List<EmptyEntity> bodyIn) throws DataException {

        // 查询数据
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select i.obj_code_,i.init_amount_,i.add_amount_,i.finish_amount_,i.end_amount_,s.ShortName_");
        ds.add("from %s i", "t_invoice_month_amount");
        ds.add("inner join %s s on s.CorpNo_=i.corp_no_ and s.Code_=i.obj_code_", "supinfo");
        // YMFrom and YMTo are compared to ym_ as given; nothing here checks their order or span.
        SqlWhere where = ds.addWhere();
        where.eq("i.corp_no_", handle.getCorpNo())
                .between("i.ym_", headIn.YMFrom, headIn.YMTo);
        where.eq("i.tb_", TBType.CP.name());
        // 厂商
        if (!Utils.isEmpty(headIn.sup_code_)) {
            where.eq("i.obj_code_", headIn.sup_code_);
        }
        // 查询某一项
        if (!Utils.isEmpty(headIn.searchText_)) {
            where.AND().like("s.Code_", headIn.searchText_).or()
                    .like("s.PYCode_", headIn.searchText_).or()
                    .like("s.ShortName_", headIn.searchText_).or()
                    .like("s.Contact_", headIn.searchText_);
        }
        where.build();
        // Ordering by ym_ first is what lets the merge below treat each later row for a supplier
        // as a later month.
        ds.add("order by i.ym_,i.obj_code_");
        ds.openReadonly();

        DataSet dataSet = new DataSet();
        // Per supplier, the first row sets init_amount_, the add and finish amounts are summed,
        // and end_amount_ is replaced by the latest month's value. For example, month 1 (init 100,
        // add 50, finish 30, end 120) followed by month 2 (init 120, add 10, finish 40, end 90)
        // gives init 100, add 60, finish 70 and end 90.
        while (ds.fetch()) {
            if (dataSet.locate("obj_code_", ds.getString("obj_code_"))) {
                dataSet.setValue("add_amount_", Utils.roundTo(
                        dataSet.getDouble("add_amount_") + ds.getDouble("add_amount_"), -4));
                dataSet.setValue("finish_amount_", Utils.roundTo(
                        dataSet.getDouble("finish_amount_") + ds.getDouble("finish_amount_"), -4));
                dataSet.setValue("end_amount_", ds.getDouble("end_amount_"));
            } else {
                dataSet.append();
                // Copies every selected column of the row, ShortName_ included.
                dataSet.copyRecord(ds.current());
            }
        }

        // Rewinds, then renders each of the four amounts through BigDecimal so that none is
        // returned in exponent form.
        dataSet.first();
        while (dataSet.fetch()) {
            dataSet.setValue("init_amount_", new BigDecimal(dataSet.getString("init_amount_")).toPlainString());
            dataSet.setValue("add_amount_", new BigDecimal(dataSet.getString("add_amount_")).toPlainString());
            dataSet.setValue("finish_amount_", new BigDecimal(dataSet.getString("finish_amount_")).toPlainString());
            dataSet.setValue("end_amount_", new BigDecimal(dataSet.getString("end_amount_")).toPlainString());
        }

        return dataSet.setOk();
    }

    @Override
    protected void validateHeadIn(HeadInEntity headIn) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("起始年月不允许为空！"), Utils.isEmpty(headIn.YMFrom));
        DataValidateException.stopRun(Lang.as("截止年月不允许为空！"), Utils.isEmpty(headIn.YMTo));
    }
}
