/*
 * Maintains supplier opening payable balances for each opening year-month. search lists a given
 * month's rows with supplier names filled in. appendAcSupInit adds one unfinalized row per
 * supplier for the account's configured opening month. takeEffect marks that month's unfinalized
 * rows final, and delete removes the month's rows. Rows are keyed by year-month and supplier code,
 * and failures come back as a DataSet carrying a message rather than as an exception.
 */
package com.sytenix.ap.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.LogUtils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IService;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.ap.entity.AcCpInitEntity;
import site.diteng.common.scm.entity.SupInfoEntity;

@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-03-13")
public class SvrAcCpInit implements IService {
    private static final Logger log = LoggerFactory.getLogger(SvrAcCpInit.class);

    /**
     * The month comes from the request here, while the other methods read the account's configured
     * opening month. An empty month is logged with the company number and answered with a message.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        String ym = headIn.getString("ym_");
        if (Utils.isEmpty(ym)) {
            log.warn("账套 {} 开账年月不允许为空！ {}", handle.getCorpNo(), LogUtils.line());
            return new DataSet().setMessage(Lang.as("开账年月不允许为空！"));
        }
        // 获取供应商应付账款期初
        EntityMany<AcCpInitEntity> entity = EntityMany.open(handle,
                AcCpInitEntity.class,
                where -> {
                    where.eq("ym_", ym);
                    // The supplier filter is optional; without sup_code_ every supplier row of the
                    // month is returned.
                    if (headIn.hasValue("sup_code_")) {
                        where.eq("sup_code_", headIn.getString("sup_code_"));
                    }
                });
        SqlQuery dataSet = entity.dataSet();
        BatchCache<SupInfoEntity> supBatch = EntityQuery.findBatch(handle, SupInfoEntity.class);
        // The loaded set must be made writable before sup_name_ is filled in. The name is looked
        // up by sup_code_ through getOrDefault on a batch cache of supplier records.
        dataSet.setReadonly(false);
        while (dataSet.fetch()) {
            // 供应商名称
            dataSet.setValue("sup_name_", supBatch.getOrDefault(SupInfoEntity::getName_, dataSet.getString("sup_code_")));
        }
        return entity.dataSet()
                .setOk();
    }

    /**
     * Takes sup_code_, amount_ and remark_ from the request, but the month always comes from the
     * account's opening-month setting. Checks run in order: numeric amount, existing supplier,
     * then no existing row for (month, supplier). The first failure returns its message and
     * nothing is written.
     */
    public DataSet appendAcSupInit(IHandle handle, DataRow headIn) {
        String ym = AccInitYearMonth.getYearMonth(handle);
        String supCode = headIn.getString("sup_code_");
        String amount = headIn.getString("amount_");
        // 判断金额是否为数字
        if (Utils.isNotNumeric(amount)) {
            return new DataSet().setMessage(Lang.as("金额必须是数字！"));
        }
        // 判断供应商是否存在
        Optional<SupInfoEntity> supInfo = EntityQuery.findOne(handle, SupInfoEntity.class, supCode);
        if (supInfo.isEmpty()) {
            return new DataSet().setMessage(String.format(Lang.as("供应商代码：%s，不存在！"), supCode));
        }
        // 判断有无重复数据
        EntityOne<AcCpInitEntity> entity = EntityOne.open(handle,
                AcCpInitEntity.class,
                ym, supCode);
        if (entity.isPresent()) {
            return new DataSet().setMessage(String.format(Lang.as("供应商名称 %s 已录入期初金额，请勿重复录入!"), supCode));
        }
        // The new row starts unfinalized so that takeEffect can pick it up later. The amount is
        // re-read as a double and rounded to two decimal places.
        entity.orElseInsert(item -> {
            item.setYm_(ym);
            item.setSup_code_(supCode);
            item.setAmount_(Utils.roundTo(headIn.getDouble("amount_"), -2));
            item.setFinal_(false);
            item.setRemark_(headIn.getString("remark_"));
        });

        return entity.dataSet().setOk();
    }

    public DataSet takeEffect(IHandle handle) {
        String ym = AccInitYearMonth.getYearMonth(handle);
        // isNotNumeric rejects both an empty month and a non-numeric one.
        if (Utils.isNotNumeric(ym)) {
            log.warn("账套 {} 开账年月不允许为空！ {}", handle.getCorpNo(), LogUtils.line());
            return new DataSet().setMessage(Lang.as("开账年月不允许为空！"));
        }
        // Only unfinalized rows are selected, so a second run in a row reports that there is
        // nothing to finalize.
        EntityMany<AcCpInitEntity> entity = EntityMany.open(handle,
                AcCpInitEntity.class, where -> where.eq("ym_", ym)
                        .eq("final_", false));
        if (entity.isEmpty()) {
            return new DataSet().setMessage(Lang.as("没有需要生效的期初明细！"));
        }
        entity.updateAll(item -> {
            item.setFinal_(true);
        });
        return new DataSet().setOk();
    }

    public DataSet delete(IHandle handle, DataRow headIn) {
        String ym = AccInitYearMonth.getYearMonth(handle);
        if (Utils.isNotNumeric(ym)) {
            log.warn("账套 {} 开账年月不允许为空！ {}", handle.getCorpNo(), LogUtils.line());
            return new DataSet().setMessage(Lang.as("开账年月不允许为空！"));
        }
        // Rows are deleted whatever their final_ value; with no sup_code_ in the request, the
        // whole month's rows are removed.
        EntityMany<AcCpInitEntity> entity = EntityMany.open(handle, AcCpInitEntity.class,
                where -> {
                    where.eq("ym_", ym);
                    if (headIn.hasValue("sup_code_")) {
                        where.eq("sup_code_", headIn.getString("sup_code_"));
                    }
                });
        if (entity.isEmpty()) {
            return new DataSet().setMessage(Lang.as("需要删除的期初明细不存在！"));
        }
        entity.deleteAll();
        return new DataSet().setOk();
    }
}
