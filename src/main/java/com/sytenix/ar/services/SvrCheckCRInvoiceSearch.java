/*
 * Lists customers that have CR amount-change records in a year-month range, with one summary row
 * per customer. Monthly records are read with optional customer and search filters, then sorted by
 * month. They are folded into a new data set keyed by customer code. Added and finished amounts
 * are summed across the months, and the closing amount is taken from the last month seen. Each row
 * also gets a display name from a batch-loaded customer cache.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.ar.entity.InvoiceMonthAmountEntity;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.crm.entity.CusInfoEntity;

/**
 * 查询金额变动录入过的相关客户
 */
@Component
@LastModified(name = "王小明", date = "2023-11-07")
public class SvrCheckCRInvoiceSearch extends CustomEntityService<SvrCheckCRInvoiceSearch.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // Reads monthly CR records between the two year-month values. The customer code and the
        // search text are each optional, and when both are given both conditions apply to
        // obj_code_.
        DataSet ds = EntityQuery.findDataSet(handle, InvoiceMonthAmountEntity.class, where -> {
            where.eq("tb_", TBType.CR.name());
            where.between("ym_", headIn.ym_from_, headIn.ym_to_);
            if (!Utils.isEmpty(headIn.cus_code_)) {
                where.eq("obj_code_", headIn.cus_code_);
            }
            if (!Utils.isEmpty(headIn.search_text_)) {
                where.like("obj_code_", headIn.search_text_);
            }
        });
        DataSet dataSet = new DataSet();
        BatchCache<CusInfoEntity> cusInfo = EntityQuery.findBatch(handle, CusInfoEntity.class);
        // Sorting by month before the loop is what makes the end_amount_ carried below the latest
        // month's value.
        ds.setSort("ym_");
        for (ds.first(); ds.fetch(); ) {
            // locate moves the output cursor onto the customer's existing row, so the following
            // setValue calls change that row instead of appending a new one.
            if (dataSet.locate("cus_code_", ds.getString("obj_code_"))) {
                // Added and finished amounts are summed across months and rounded to four
                // decimals; for example, months adding 10.5 and 4.25 leave the row at 14.75.
                dataSet.setValue("add_amount_", Utils.roundTo(dataSet.getDouble("add_amount_") + ds.getDouble("add_amount_"), -4));
                dataSet.setValue("finish_amount_", Utils.roundTo(dataSet.getDouble("finish_amount_") + ds.getDouble("finish_amount_"), -4));
                // end_amount_ is replaced rather than summed, so after months with 100 and then 80
                // the row holds 80.
                dataSet.setValue("end_amount_", ds.getDouble("end_amount_"));
            } else {
                // The first month seen for a customer becomes that customer's row, keeping all of
                // the record's fields and adding cus_code_ and a display name.
                dataSet.append();
                dataSet.copyRecord(ds.current());
                dataSet.setValue("cus_code_", ds.getString("obj_code_"));
                // The name is looked up in the customer cache using the obj_code_ value that was
                // just copied into the row.
                dataSet.setValue("obj_name_", cusInfo.getOrDefault(CusInfoEntity::getShortName_,
                        dataSet.getString("obj_code_")));
            }
        }
        return dataSet.setOk();
    }

    @Override
    protected void validateHeadIn(HeadInEntity headIn) throws DataValidateException {
        // Only the month range is required; leaving the customer and search text empty widens the
        // result to all matching customers.
        DataValidateException.stopRun(Lang.as("起始年月不允许为空！"), Utils.isEmpty(headIn.ym_from_));
        DataValidateException.stopRun(Lang.as("截止年月不允许为空！"), Utils.isEmpty(headIn.ym_to_));
    }

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {

        @Column(name = "起始年月")
        String ym_from_;
        @Column(name = "截止年月")
        String ym_to_;
        @Column(name = "客户")
        String cus_code_;
        @Column(name = "查询条件")
        String search_text_;
        @Column(name = "笔数")
        String max_record_;

    }
}
