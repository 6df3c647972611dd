/*
 * Keeps one cost record per accounting month, with material, processing, labour and other totals
 * and each one's share of the month's total. modify writes or creates that record for a month
 * whose period is still open, and search lists the records by month next to the matching actual
 * costs from ActualCostEntity.
 */
package com.sytenix.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.cost.entity.ActualCostEntity;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.trade.entity.ProjectCostEntity;

@Component
public class SvrProjectCost implements IService {

    /**
     * 查询项目率按月展示
     *
     * @param handle 上下文
     * @param headIn 输入数据 {ym_: 账期}
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        String ym = headIn.getString("ym_");
        // An empty ym_ applies no filter and returns the records of every month.
        var entityProject = EntityMany.open(handle, ProjectCostEntity.class, (SqlWhere where) -> {
            if (Utils.isNotEmpty(ym)) {
                where.eq("ym_", ym);
            }
        });
        // The rows returned are these project records, extended with the actual_* columns filled
        // in below.
        var dataProject = entityProject.dataSet().disableStorage();

        // Reads every actual cost row, with no month filter.
        var entityActual = EntityMany.open(handle, ActualCostEntity.class);
        var dataActual = entityActual.dataSet();
        while (dataProject.fetch()) {
            // Takes the first actual cost row of the same month; months with no actual costs keep
            // empty actual_* fields.
            if (dataActual.locate("ym_", dataProject.getString("ym_"))) {
                dataProject.setValue("actual_part_cost_", dataActual.getString("part_cost_"));
                dataProject.setValue("actual_work_cost_", dataActual.getString("work_cost_"));
                dataProject.setValue("actual_charge_cost_", dataActual.getString("charge_cost_"));
                dataProject.setValue("actual_other_cost_", dataActual.getString("other_cost_"));
            }
        }
        // Sorted by month only after merging, so the result is in month order.
        dataProject.setSort("ym_");
        return dataProject.setOk();
    }

    /**
     * 修改项目率
     *
     * @param handle      上下文
     * @param headIn 输入数据 {ym_: 账期}
     */
    public DataSet modify(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        String ym = headIn.getString("ym_");
        DataValidateException.stopRun(Lang.as("成本年月不允许为空！"), Utils.isEmpty(ym));
        TAppACLockedSet.checkBusinessColse(handle, ym);

        int pointUP = CostCalMethod.getPoint(handle);
        double partCost = Utils.roundTo(headIn.getDouble("part_cost_"), pointUP);
        double workCost = Utils.roundTo(headIn.getDouble("work_cost_"), pointUP);
        double chargeCost = Utils.roundTo(headIn.getDouble("charge_cost_"), pointUP);
        double otherCost = Utils.roundTo(headIn.getDouble("other_cost_"), pointUP);
        double amount = Utils.roundTo(partCost + otherCost + chargeCost + workCost, pointUP);
        // Shares are rounded with precision -4; a zero total gives all shares 0 and avoids
        // division by zero.
        double partRatio = amount == 0 ? 0 : Utils.roundTo(partCost / amount, -4);
        double workRatio = amount == 0 ? 0 : Utils.roundTo(workCost / amount, -4);
        double chargeRatio = amount == 0 ? 0 : Utils.roundTo(chargeCost / amount, -4);
        // The other share is the remainder, so the four add up to 1. Example: 60, 20, 15, 5 give
        // 0.6, 0.2, 0.15 and 0.05.
        double otherRatio = amount == 0 ? 0 : Utils.roundTo(1 - partRatio - workRatio - chargeRatio, -4);

        // The month is the key: an existing record is updated, otherwise the insert below creates
        // it with ym_ set.
        EntityOne<ProjectCostEntity> entity = EntityOne.open(handle, ProjectCostEntity.class, ym);
        entity.update(item -> {
            item.setPart_cost_(partCost);
            item.setWork_cost_(workCost);
            item.setCharge_cost_(chargeCost);
            item.setOther_cost_(otherCost);
            item.setCost_amount_(amount);
            //加上项目率
            item.setPart_ratio_(partRatio);
            item.setWork_ratio_(workRatio);
            item.setCharge_ratio_(chargeRatio);
            item.setOther_ratio_(otherRatio);
        }).orElseInsert(item -> {
            item.setYm_(ym);
            item.setPart_cost_(partCost);
            item.setWork_cost_(workCost);
            item.setCharge_cost_(chargeCost);
            item.setOther_cost_(otherCost);
            item.setCost_amount_(amount);
            //加上项目率
            item.setPart_ratio_(partRatio);
            item.setWork_ratio_(workRatio);
            item.setCharge_ratio_(chargeRatio);
            item.setOther_ratio_(otherRatio);
        });

        return new DataSet().setOk();
    }
}
