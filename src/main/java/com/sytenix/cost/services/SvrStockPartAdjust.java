/*
 * Serves the cost-adjustment records for one cost year-month, which are keyed by order number,
 * order line and material code. search and searchMK run the same filters on two tables:
 * adjustments and their detail rows. Each then fills in description, spec and unit for the
 * finished part and the material from a batch cache of part records. append adds new adjustment
 * rows with a zero amount and rejects duplicates. modify sets amounts inside one transaction, and
 * delete removes a single row by its full key.
 */
package com.sytenix.cost.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.cost.entity.StockPartAdjustEntity;
import com.sytenix.cost.entity.StockPartDetailEntity;

import java.util.Optional;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.pdm.entity.PartinfoEntity;

@Component
public class SvrStockPartAdjust implements IService {

    /**
     * Returns adjustment rows for a required ym_, narrowed by any of tb_no_, part_code_ and
     * ba_code_ that are given, with maxRecord capping the row count. The returned set has state 1.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        // The year-month is mandatory, so a query can never scan every period.
        DataValidateException.stopRun(Lang.as("成本年月不允许为空！"), !headIn.hasValue("ym_"));
        DataSet ds = EntityQuery
                .findDataSet(handle, StockPartAdjustEntity.class, where -> {
                    if (headIn.hasValue("ym_")) {
                        where.eq("ym_", headIn.getString("ym_"));
                    }
                    if (headIn.hasValue("tb_no_")) {
                        where.eq("tb_no_", headIn.getString("tb_no_"));
                    }
                    if (headIn.hasValue("part_code_")) {
                        where.eq("part_code_", headIn.getString("part_code_"));
                    }
                    if (headIn.hasValue("ba_code_")) {
                        where.eq("ba_code_", headIn.getString("ba_code_"));
                    }
                    if (headIn.hasValue("maxRecord")) {
                        where.sqlText().setMaximum(headIn.getInt("maxRecord"));
                    }
                })
                .disableStorage();
        // One batch cache serves both lookups below, so a code that appears as both a part and a
        // material is looked up through the same cache.
        BatchCache<PartinfoEntity> partBatch = EntityQuery.findBatch(handle, PartinfoEntity.class);
        while (ds.fetch()) {
            // A code with no part record leaves Desc_, Spec_ and Unit_ unset instead of failing
            // the search.
            Optional<PartinfoEntity> part = partBatch.get(ds.getString("part_code_"));
            if (part.isPresent()) {
                ds.setValue("Desc_", part.get().getDesc_());
                ds.setValue("Spec_", part.get().getSpec_());
                ds.setValue("Unit_", part.get().getUnit_());
            }

            // The same lookup is done for the material code, and its values go into the
            // BA-prefixed columns so they do not overwrite the finished part's values.
            Optional<PartinfoEntity> baPart = partBatch.get(ds.getString("ba_code_"));
            if (baPart.isPresent()) {
                ds.setValue("BADesc_", baPart.get().getDesc_());
                ds.setValue("BASpec_", baPart.get().getSpec_());
                ds.setValue("BAUnit_", baPart.get().getUnit_());
            }
        }
        return ds.setState(1);
    }

    /**
     * Adds one adjustment row per input row under the head's ym_. Each new row starts with amount_
     * 0.0, and modify later sets the real value.
     */
    public DataSet append(IHandle handle, DataSet dataIn) throws WorkingException, DataValidateException {
        DataValidateException.stopRun(Lang.as("成本年月不允许为空！"), !dataIn.head().hasValue("ym_"));
        String ym = dataIn.head().getString("ym_");
        // Loads the existing adjustments of this year-month, so the duplicate check below sees
        // what is already stored for the period.
        EntityMany<StockPartAdjustEntity> entity = EntityMany.open(handle, StockPartAdjustEntity.class, ym);
        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("tb_no_");
            String it = dataIn.getString("it_");
            String partCode = dataIn.getString("part_code_");
            String baCode = dataIn.getString("ba_code_");
            // All four fields are checked before anything is inserted for this row, so a blank
            // field stops the run at this row.
            DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), Utils.isEmpty(tbNo));
            DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), Utils.isEmpty(it));
            DataValidateException.stopRun(Lang.as("成品料号不允许为空！"), Utils.isEmpty(partCode));
            DataValidateException.stopRun(Lang.as("材料料号不允许为空！"), Utils.isEmpty(baCode));

            if (entity.dataSet().locate("tb_no_;it_;ba_code_", tbNo, it, baCode)) {
                throw new DataValidateException(String.format(Lang.as("订单 %s-%s 的材料 %s 已加入调整明细，请不要重复添加！"), tbNo, it, baCode));
            }

            entity.insert(item -> {
                // ym_ and it_ are stored as integers, so a non-numeric value such as "2024a"
                // throws NumberFormatException here.
                item.setYm_(Integer.parseInt(ym));
                item.setTb_no_(tbNo);
                item.setIt_(Integer.valueOf(it));
                item.setPart_code_(partCode);
                item.setBa_code_(baCode);
                item.setAmount_(0.0);
            });
        }
        return new DataSet().setState(1);
    }

    /**
     * Deletes the one row identified by ym_, tb_no_, it_ and ba_code_. All four are required, and
     * part_code_ is not needed to find it.
     */
    public DataSet delete(IHandle handle, DataRow headIn) throws WorkingException, DataValidateException {
        String ym = headIn.getString("ym_");
        String tbNo = headIn.getString("tb_no_");
        String it = headIn.getString("it_");
        String baCode = headIn.getString("ba_code_");
        DataValidateException.stopRun(Lang.as("成本年月不允许为空！"), Utils.isEmpty(ym));
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), Utils.isEmpty(tbNo));
        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), Utils.isEmpty(it));
        DataValidateException.stopRun(Lang.as("材料料号不允许为空！"), Utils.isEmpty(baCode));

        // A missing row raises WorkingException, so a key that is wrong and a row that was already
        // deleted both end in an error rather than a silent success.
        EntityOne<StockPartAdjustEntity> entity = EntityOne.open(handle, StockPartAdjustEntity.class, ym, tbNo, it, baCode)
                .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("订单 %s-%s 的材料 %s 不存在，无法删除！"), tbNo, it, baCode)));
        entity.delete();
        return new DataSet().setState(1);
    }

    /**
     * Updates amount_ on existing rows only; each input row carries its own ym_, so one call may
     * touch several periods.
     */
    public DataSet modify(IHandle handle, DataSet dataIn) throws WorkingException, DataValidateException {
        // Every update runs in one transaction, and commit is reached only after every row has
        // been validated and found. An exception on any row skips the commit.
        try (Transaction tx = new Transaction(handle)) {
            while (dataIn.fetch()) {
                String ym = dataIn.getString("ym_");
                String tbNo = dataIn.getString("tb_no_");
                String it = dataIn.getString("it_");
                String baCode = dataIn.getString("ba_code_");
                double amount = dataIn.getDouble("amount_");

                DataValidateException.stopRun(Lang.as("成本年月不允许为空！"), Utils.isEmpty(ym));
                DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), Utils.isEmpty(tbNo));
                DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), Utils.isEmpty(it));
                DataValidateException.stopRun(Lang.as("材料料号不允许为空！"), Utils.isEmpty(baCode));

                // Unlike delete, a missing row here raises DataValidateException.
                EntityOne<StockPartAdjustEntity> entity = EntityOne
                        .open(handle, StockPartAdjustEntity.class, ym, tbNo, it, baCode)
                        .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("订单 %s-%s 的材料 %s 不存在，无法修改！"), tbNo, it, baCode)));
                entity.update(item -> item.setAmount_(amount));
            }
            tx.commit();
        }

        return new DataSet().setState(1);
    }

    /**
     * Same filtering and part enrichment as search, but it reads the detail table for
     * StockPartDetailEntity and not the adjustment table.
     */
    public DataSet searchMK(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("成本年月不允许为空！"), !headIn.hasValue("ym_"));
        DataSet ds = EntityQuery
                .findDataSet(handle, StockPartDetailEntity.class, where -> {
                    if (headIn.hasValue("ym_")) {
                        where.eq("ym_", headIn.getString("ym_"));
                    }
                    if (headIn.hasValue("tb_no_")) {
                        where.eq("tb_no_", headIn.getString("tb_no_"));
                    }
                    if (headIn.hasValue("part_code_")) {
                        where.eq("part_code_", headIn.getString("part_code_"));
                    }
                    if (headIn.hasValue("ba_code_")) {
                        where.eq("ba_code_", headIn.getString("ba_code_"));
                    }
                    if (headIn.hasValue("maxRecord")) {
                        where.sqlText().setMaximum(headIn.getInt("maxRecord"));
                    }
                })
                .disableStorage();
        BatchCache<PartinfoEntity> partBatch = EntityQuery.findBatch(handle, PartinfoEntity.class);
        while (ds.fetch()) {
            Optional<PartinfoEntity> part = partBatch.get(ds.getString("part_code_"));
            if (part.isPresent()) {
                ds.setValue("Desc_", part.get().getDesc_());
                ds.setValue("Spec_", part.get().getSpec_());
                ds.setValue("Unit_", part.get().getUnit_());
            }

            Optional<PartinfoEntity> baPart = partBatch.get(ds.getString("ba_code_"));
            if (baPart.isPresent()) {
                ds.setValue("BADesc_", baPart.get().getDesc_());
                ds.setValue("BASpec_", baPart.get().getSpec_());
                ds.setValue("BAUnit_", baPart.get().getUnit_());
            }
        }
        return ds.setState(1);
    }
}
