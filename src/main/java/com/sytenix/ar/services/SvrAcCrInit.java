/*
 * Maintains customer opening balances for the accounting opening year-month: it lists them with
 * customer names, adds one balance per customer, marks pending ones final and deletes them. Each
 * record is keyed by year-month and customer code and starts with final_ false until takeEffect
 * sets it to true. search takes the month from the request, while the write methods read it from
 * the AccInitYearMonth setting for the handle. A caller listing rows must pass that same month to
 * see what was written.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.ar.entity.AcCrInitEntity;
import site.diteng.common.crm.entity.CusInfoEntity;

@Component
@Scope("prototype")
@LastModified(main = "王明", name = "赵强", date = "2024-03-25")
public class SvrAcCrInit extends CustomService {

    /**
     * ym_ is required. cus_code_ narrows the list to one customer, and SearchText_ adds a
     * contains-style match on the customer code, so both filters can apply together.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        final String ym = headIn.getString("ym_");
        DataValidateException.stopRun(Lang.as("开账年月不允许为空！"), Utils.isEmpty(ym));
        EntityMany<AcCrInitEntity> acCrInitEntities = EntityMany.open(handle, AcCrInitEntity.class,
                (SqlWhere where) -> {
                    where.eq("ym_", ym);
                    if (headIn.hasValue("cus_code_"))
                        where.eq("cus_code_", headIn.getString("cus_code_"));
                    if (headIn.hasValue("SearchText_"))
                        where.AND().like("cus_code_", headIn.getString("SearchText_").trim(), SqlWhere.LinkOptionEnum.All);
                });
        SqlQuery dataSet = acCrInitEntities.dataSet();
        BatchCache<CusInfoEntity> cusBatch = EntityQuery.findBatch(this, CusInfoEntity.class);
        // The result set is unlocked so the loop below can write the derived cus_name_ column into
        // each fetched row.
        dataSet.setReadonly(false);
        while (dataSet.fetch()) {
            // Names come from one batch cache of customer records, looked up by each row's
            // customer code, rather than from a separate query per row.
            dataSet.setValue("cus_name_", cusBatch.getOrDefault(CusInfoEntity::getName_, dataSet.getString("cus_code_")));
        }

        return acCrInitEntities.dataSet().setOk();
    }

    /**
     * Checks run in a fixed order: numeric amount, then existing customer, then no record for the
     * same month and customer. A duplicate therefore fails before anything is written.
     */
    public DataSet appendAcCusInit(IHandle handle, DataRow headIn) throws DataQueryException, DataValidateException {
        final String ym = AccInitYearMonth.getYearMonth(handle);
        // 客户代码
        final String cusCode = headIn.getString("cus_code_");
        // 金额
        final String amount = headIn.getString("amount_");
        // 金额必须是数字
        DataValidateException.stopRun(Lang.as("金额必须是数字！"), Utils.isNotNumeric(amount));

        // 判断是否有该客户
        EntityQuery.findOne(handle, CusInfoEntity.class, cusCode).orElseThrow(
                () -> new DataValidateException(String.format(Lang.as("客户代码：%s，不存在！"), cusCode)));

        // 判断是否重复添加
        EntityOne<AcCrInitEntity> entity = EntityOne.open(handle, AcCrInitEntity.class, ym, cusCode)
                .isPresentThrow(() -> new DataQueryException(String.format(Lang.as("客户名称 %s 已录入期初金额，请勿重复录入!"), cusCode)));
        entity.orElseInsert(item -> {
            item.setYm_(ym);
            item.setCus_code_(cusCode);
            // The amount is validated as a string above but stored from getDouble, after passing
            // through Utils.roundTo with -2.
            item.setAmount_(Utils.roundTo(headIn.getDouble("amount_"), -2));
            item.setFinal_(false);
            item.setRemark_(headIn.getString("remark_"));
        });
        return entity.dataSet().setOk();
    }

    /**
     * Sets final_ to true on every pending row of the opening month in one update. If no pending
     * rows exist, it throws instead of returning success.
     */
    public DataSet takeEffect(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        final String ym = AccInitYearMonth.getYearMonth(handle);
        DataValidateException.stopRun(Lang.as("开账年月不允许为空！"), Utils.isEmpty(ym));

        EntityMany<AcCrInitEntity> entityMany = EntityMany.open(handle, AcCrInitEntity.class, (SqlWhere where) ->
                where.eq("ym_", ym).eq("final_", false)
        ).isEmptyThrow(() -> new DataQueryException(Lang.as("没有需要生效的期初明细！")));

        entityMany.updateAll(item -> item.setFinal_(true));

        return new DataSet().setOk();
    }

    public DataSet delete(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        final String ym = AccInitYearMonth.getYearMonth(handle);
        DataValidateException.stopRun(Lang.as("开账年月不允许为空！"), Utils.isEmpty(ym));
        // Without cus_code_, every record of the opening month is removed, whether final or not;
        // with it, only that customer's record is removed.
        EntityMany<AcCrInitEntity> entityMany = EntityMany.open(handle, AcCrInitEntity.class, (SqlWhere where) -> {
            where.eq("ym_", ym);
            if (headIn.hasValue("cus_code_"))
                where.eq("cus_code_", headIn.getString("cus_code_"));
        }).isEmptyThrow(() -> new DataQueryException(Lang.as("需要删除的期初明细不存在！")));

        entityMany.deleteAll();

        return new DataSet().setOk();
    }
}
