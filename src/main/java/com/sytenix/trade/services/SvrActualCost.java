/*
 * Maintains the per-month actual cost record and, from it, the following month's project cost.
 * search lists records, optionally for one year-month. append and modify check the month against
 * the opening cost month and the closing check, round four cost parts to the company precision,
 * and write the actual record. They then call appendProjectCost inside the same transaction, which
 * overwrites or creates next month's project cost. So each save of month N's actual also rewrites
 * month N+1's project figures, derived from month N's actual and project values.
 */
package com.sytenix.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.cost.entity.ActualCostEntity;

import java.util.function.Consumer;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.admin.services.options.corp.StockCostYearMonth;
import site.diteng.common.trade.entity.ProjectCostEntity;

@Component
public class SvrActualCost implements IService {

    public DataSet search(IHandle handle, DataRow headIn) {
        // An empty or missing ym_ adds no condition, so every record is returned, sorted by
        // year-month.
        String ym = headIn.getString("ym_");
        EntityMany<ActualCostEntity> entityMany = EntityMany.open(handle, ActualCostEntity.class, (Consumer<SqlWhere>) where -> {
            if (Utils.isNotEmpty(ym))
                where.eq("ym_", ym);
        });
        return entityMany.dataSet().setSort("ym_").setOk();
    }

    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        String ym = headIn.getString("ym_");
        // 检查
        DataValidateException.stopRun(Lang.as("成本年月不允许为空！"), Utils.isEmpty(ym));
        String initYm = StockCostYearMonth.getYearMonth(handle);
        DataValidateException.stopRun(Lang.as("成本期初年月为空，请在系统参数设置中设置成本年月"), Utils.isEmpty(initYm));
        // Both months are compared as integers, so ym must be numeric like the opening month. With
        // an opening month of 202401, 202401 is rejected and 202402 passes. A non-numeric ym makes
        // parseInt throw.
        DataValidateException.stopRun(Lang.as("只能增加成本期初年月之后的明细！"), Integer.parseInt(initYm) >= Integer.parseInt(ym));
        TAppACLockedSet.checkBusinessColse(handle, ym);//检查上个月锁账
        // Each part is rounded before summing and the sum is rounded again, so the stored total is
        // built from the rounded parts rather than the raw inputs.
        int pointUP = CostCalMethod.getPoint(handle); //小数精度
        double partCost = Utils.roundTo(headIn.getDouble("part_cost_"), pointUP);   // 本月材料成本
        double workCost = Utils.roundTo(headIn.getDouble("work_cost_"), pointUP);   // 本月加工费
        double chargeCost = Utils.roundTo(headIn.getDouble("charge_cost_"), pointUP); // 本月管理费
        double otherCost = Utils.roundTo(headIn.getDouble("other_cost_"), pointUP);   // 本月其他成本
        double amount = Utils.roundTo(partCost + otherCost + chargeCost + workCost, pointUP);  // 本月成本合计

        // The duplicate check, the insert and the next-month write share one transaction, and
        // commit runs only after all of them finish without throwing.
        try (var tx = new Transaction(handle)) {
            // 添加实际成本预估明细
            EntityOne<ActualCostEntity> entity = EntityOne.open(handle, ActualCostEntity.class, ym)
                    .isPresentThrow(() -> new DataQueryException(Lang.as("成本年月 %s 已存在实际成本明细！"), ym));
            entity.orElseInsert(item -> {
                item.setYm_(ym);
                item.setPart_cost_(partCost);
                item.setWork_cost_(workCost);
                item.setCharge_cost_(chargeCost);
                item.setOther_cost_(otherCost);
                item.setCost_amount_(amount);
            });

            // 根据当前月的实际添加下个月的项目成本正负调整
            appendProjectCost(handle, ym, partCost, workCost, chargeCost, otherCost, pointUP);
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * Runs the same checks and rounding as append, but the record must already exist. Its ym is
     * left unchanged, and only the four parts and the total are replaced.
     */
    public DataSet modify(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        String ym = headIn.getString("ym_");
        // 检查
        DataValidateException.stopRun(Lang.as("成本年月不允许为空！"), Utils.isEmpty(ym));
        String initYm = StockCostYearMonth.getYearMonth(handle);
        DataValidateException.stopRun(Lang.as("成本期初年月为空，请在系统参数设置中设置成本年月"), Utils.isEmpty(initYm));
        DataValidateException.stopRun(Lang.as("只能增加成本期初年月之后的明细！"),
                Integer.parseInt(initYm) >= Integer.parseInt(ym));
        TAppACLockedSet.checkBusinessColse(handle, ym);//检查上个月锁账
        int pointUP = CostCalMethod.getPoint(handle); //小数精度
        double partCost = Utils.roundTo(headIn.getDouble("part_cost_"), pointUP);   // 本月材料成本
        double workCost = Utils.roundTo(headIn.getDouble("work_cost_"), pointUP);   // 本月加工费
        double chargeCost = Utils.roundTo(headIn.getDouble("charge_cost_"), pointUP); // 本月管理费
        double otherCost = Utils.roundTo(headIn.getDouble("other_cost_"), pointUP);   // 本月其他成本
        double amount = Utils.roundTo(partCost + otherCost + chargeCost + workCost, pointUP);  // 本月成本合计

        try (var tx = new Transaction(handle)) {
            // 修改实际成本预估明细
            EntityOne<ActualCostEntity> entity = EntityOne.open(handle, ActualCostEntity.class, ym)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("成本年月 %s 的实际成本明细不存在！"), ym));
            entity.update(item -> {
                item.setPart_cost_(partCost);
                item.setWork_cost_(workCost);
                item.setCharge_cost_(chargeCost);
                item.setOther_cost_(otherCost);
                item.setCost_amount_(amount);
            });

            // 根据当前月的实际添加下个月的项目成本正负调整
            appendProjectCost(handle, ym, partCost, workCost, chargeCost, otherCost, pointUP);
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * Reads this month's project cost, using zero for every part when none exists. It then
     * computes each adjustment as actual times two minus project and overwrites or inserts next
     * month's project cost with those values and their shares of the total.
     */
    private void appendProjectCost(IHandle handle,
                                   String ym, double actualPartCost, double actualWorkCost, double actualChargeCost, double actualOtherCost, int pointUP) {
        EntityOne<ProjectCostEntity> entityP = EntityOne.open(handle, ProjectCostEntity.class, ym);
        double projectPartCost = 0;
        double projectWorkCost = 0;
        double projectChargeCost = 0;
        double projectOtherCost = 0;
        if (entityP.isPresent()) {
            ProjectCostEntity pCostEntity = entityP.get();
            projectPartCost = pCostEntity.getPart_cost_();// 项目材料成本
            projectWorkCost = pCostEntity.getWork_cost_();// 项目加工费
            projectChargeCost = pCostEntity.getCharge_cost_();// 项目管理费
            projectOtherCost = pCostEntity.getOther_cost_();// 项目其他成本
        }
        // 本月预估正负调整成本 = 本月实际 * 2 - 本月项目成本
        double partCost = Utils.roundTo(actualPartCost * 2 - projectPartCost, pointUP);   // 本月材料成本
        double workCost = Utils.roundTo(actualWorkCost * 2 - projectWorkCost, pointUP);   // 本月加工费
        double chargeCost = Utils.roundTo(actualChargeCost * 2 - projectChargeCost, pointUP); // 本月管理费
        double otherCost = Utils.roundTo(actualOtherCost * 2 - projectOtherCost, pointUP);   // 本月其他成本
        double amount = Utils.roundTo(partCost + otherCost + chargeCost + workCost, pointUP);  // 本月成本合计
        // 占比调整
        double partRatio = amount == 0 ? 0 : Utils.roundTo(partCost / amount, -4);    // 材料成本占比
        double workRatio = amount == 0 ? 0 : Utils.roundTo(workCost / amount, -4);    // 加工费成本占比
        double chargeRatio = amount == 0 ? 0 : Utils.roundTo(chargeCost / amount, -4);  // 管理费成本占比
        // The other ratio is the remainder, so the four ratios add up to 1 within rounding when
        // the total is non-zero. For example, 0.5, 0.3333 and 0.1 leave 0.0667.
        double otherRatio = amount == 0 ? 0 : Utils.roundTo(1 - partRatio - workRatio - chargeRatio, -4);   // 其他成本占比

// 根据当前成本年月获取下个月的成本年月
        String nextYm = new Datetime(ym)
                .inc(Datetime.DateType.Month, 1)
                .getYearMonth();
// 添加下个月的项目成本并添加正负调整生产成本
        EntityOne<ProjectCostEntity> entityNextP = EntityOne.open(handle, ProjectCostEntity.class, nextYm);
        // An existing next-month row has its costs and ratios overwritten, with no earlier values
        // kept. Only when no row exists is a new one inserted, keyed by nextYm.
        entityNextP.update(item -> {
            item.setPart_cost_(partCost);   // 材料成本
            item.setWork_cost_(workCost);
            item.setCharge_cost_(chargeCost);
            item.setOther_cost_(otherCost);
            item.setCost_amount_(amount);

            item.setPart_ratio_(partRatio); // 占比
            item.setWork_ratio_(workRatio);
            item.setCharge_ratio_(chargeRatio);
            item.setOther_ratio_(otherRatio);
        }).orElseInsert(item -> {
            item.setYm_(nextYm);
            item.setPart_cost_(partCost);   //材料成本
            item.setWork_cost_(workCost);
            item.setCharge_cost_(chargeCost);
            item.setOther_cost_(otherCost);
            item.setCost_amount_(amount);

            item.setPart_ratio_(partRatio); // 占比
            item.setWork_ratio_(workRatio);
            item.setCharge_ratio_(chargeRatio);
            item.setOther_ratio_(otherRatio);
        });
    }
}
