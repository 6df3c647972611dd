/*
 * Compares standard and actual production cost per stock document line for a month range. It loads
 * the matching detail records and groups them by document number and line. It merges each group
 * into one output row, adds department and part details from cached lookups, and derives unit
 * costs, differences and a variance rate.
 */
package com.sytenix.cost.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IService;

import com.sytenix.cost.entity.StockPartDetailEntity;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;

@Component
public class SvrProductCostCompare implements IService {

    /**
     * Both ym_from_ and ym_end_ are read without checks, while the other filters apply only when
     * their headIn field has a value.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        EntityMany<StockPartDetailEntity> many = EntityMany.open(handle, StockPartDetailEntity.class, self -> {
            self.between("ym_", headIn.getString("ym_from_"), headIn.getString("ym_end_"));
            // search_text_ and tb_no_ both filter tb_no_, so when both are given a record must
            // match the pattern and the exact number.
            if (headIn.hasValue("search_text_")) {
                self.like("tb_no_", headIn.getString("search_text_"));
            }
            if (headIn.hasValue("tb_no_")) {
                self.eq("tb_no_", headIn.getString("tb_no_"));
            }
            if (headIn.hasValue("part_code_")) {
                self.eq("part_code_", headIn.getString("part_code_"));
            }
            if (headIn.hasValue("dept_code_")) {
                self.eq("dept_code_", headIn.getString("dept_code_"));
            }
        });

        // These batch caches are shared by every group below, so department and part lookups are
        // served from the cache for each record.
        BatchCache<DeptEntity> depts = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<PartinfoEntity> parts = EntityQuery.findBatch(handle, PartinfoEntity.class);

        DataSet ds = new DataSet();
        // 按单号+单序分组汇总
        Map<String, List<StockPartDetailEntity>> groupMap = many.stream()
                .collect(Collectors.groupingBy(item -> item.getTb_no_() + item.getIt_()));
        // Rows come out in the map's iteration order, not in query order.
        groupMap.forEach((key, list) -> {
            DataRow dataRow = ds.append().current();
            list.forEach(item -> {
                // Descriptive fields are overwritten by each record in the group, so the row keeps
                // the values of the last record.
                dataRow.setValue("dept_name_", depts.getOrDefault(DeptEntity::getName_, item.getDept_code_()));
                dataRow.setValue("tb_no_", item.getTb_no_());
                dataRow.setValue("it_", item.getIt_());
                dataRow.setValue("part_code_", item.getPart_code_());
                // If the part code is not found, Desc_, Spec_ and unit_ are not set on the row.
                parts.get(new String[] { item.getPart_code_() }).ifPresent(part -> {
                    dataRow.setValue("Desc_", part.getDesc_());
                    dataRow.setValue("Spec_", part.getSpec_());
                    dataRow.setValue("unit_", part.getUnit_());
                });
                // Quantities are summed across the group and rounded to four decimals.
                dataRow.setValue("num_",
                        Utils.roundTo(dataRow.getDouble("num_") + item.getMake_num_(), -4));
                // Only the last record's standard unit cost is kept, not a sum or an average.
                dataRow.setValue("standard_cost_", item.getStandard_cost_());
                // Each record's four cost parts are rounded to two decimals before they are added
                // to the group total.
                double realityCostAmount = Utils.roundTo(
                        item.getIn_labor_cost_() + item.getIn_make_cost_() + item.getIn_material_cost_()
                                + item.getIn_other_cost_(),
                        -2);
                dataRow.setValue("reality_cost_amount_",
                        Utils.roundTo(dataRow.getDouble("reality_cost_amount_") + realityCostAmount, -2));
            });
            // The guard skips the division when quantity is zero, which leaves
            // standard_cost_amount_ and reality_cost_ unset for that row.
            if (dataRow.getDouble("num_") != 0) {
                dataRow.setValue("standard_cost_amount_",
                        Utils.roundTo(
                                dataRow.getDouble("standard_cost_")
                                        * dataRow.getDouble("num_"),
                                -2));
                dataRow.setValue("reality_cost_",
                        Utils.roundTo(
                                dataRow.getDouble("reality_cost_amount_")
                                        / dataRow.getDouble("num_"),
                                -2));
            }
            // For example, with num_ 10, standard_cost_ 5 and actual total 45, the amounts are 50
            // and 45. That gives reality_cost_ 4.5, difference_price_ 0.5 and difference_amount_
            // 5.
            dataRow.setValue("difference_price_",
                    Utils.roundTo(
                            dataRow.getDouble("standard_cost_")
                                    - dataRow.getDouble("reality_cost_"),
                            -2));
            dataRow.setValue("difference_amount_",
                    Utils.roundTo(
                            dataRow.getDouble("standard_cost_amount_")
                                    - dataRow.getDouble("reality_cost_amount_"),
                            -2));
            // In the same example the rate is 5 / 50 * 100 = 10. When the standard amount is zero,
            // the rate is not set.
            if (dataRow.getDouble("standard_cost_amount_") != 0) {
                dataRow.setValue("difference_rate_", Utils.roundTo(
                        dataRow.getDouble("difference_amount_") / dataRow.getDouble("standard_cost_amount_") * 100,
                        -2));
            }
        });
        // The data set is marked successful and returned, even when no records matched.
        return ds.setOk();
    }
}
