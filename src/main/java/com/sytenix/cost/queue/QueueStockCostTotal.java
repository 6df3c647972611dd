/*
 * Runs one level of the monthly inventory cost calculation for the month, level and maximum level
 * in the queue message. It drives a single ProductionCostsCal through a fixed sequence of steps
 * inside one transaction. Level 0 first clears existing cost data. Levels above 0 add prior-month
 * forwarding and upper-level pricing. Only the level equal to the message's maximum level writes
 * part totals. The transaction commits after the last step; any exception is logged and returns
 * false uncommitted.
 */
package com.sytenix.cost.queue;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.trade.queue.data.StockCostTotalData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Description("存货成本计算队列")
@LastModified(name = "李华", date = "2024-01-10")
public class QueueStockCostTotal extends AbstractObjectQueue<StockCostTotalData> {
    private static final Logger log = LoggerFactory.getLogger(QueueStockCostTotal.class);

    /**
     * Returns the Lang.as lookup of a fixed text.
     */
    public String cwCode() {
        return Lang.as("总仓");
    }

    @Override
    public Class<StockCostTotalData> getClazz() {
        return StockCostTotalData.class;
    }

    @Override
    public int getSleep() {
        return 1800;
    }

    @Override
    public boolean execute(IHandle handle, StockCostTotalData data, MessageProps props) {
        // The month is checked before any transaction opens. An empty month returns true without
        // calculating.
        String ym = data.getYm();
        if (Utils.isEmpty(ym)) {
            log.warn("公司编号 {} 计算年月为空，请选择需要计算的成本年月", handle.getCorpNo());
            return true;
        }

        int level = data.getLevel();
        try (Transaction tx = new Transaction(handle)) {
            // 1.物料的成本计算
            ProductionCostsCal cal = new ProductionCostsCal(handle, ym, level);
            // Previous cost data is deleted only at level 0, so higher levels build on rows
            // already written in the same month.
            if (level == 0) {
                cal.deleteCostData();
            }

            // 2.获取物料层级
            cal.getPartLevel();

            // 3.获取所有存货的期初库存信息
            cal.getInitStockMap();

            // 4.获取产成品组成时，所有自制件统计分析的成本数据（定义为上次计算已经算出来的）
            cal.getProductCostMap();

            // 5.获取存货本期入库记录
            cal.getCurrentInMap();

            // 6.计算当前层级全部物料的单价
            cal.bottomStepMaterialCostPriceCal();

            // 7.获取本层半成品期初金额
            if (level != 0) {
                // Prior-month cost forwarding and the upper-level price calculation run only for
                // levels above 0, after the bottom-level prices are computed.
                cal.getForwardLastMonthCost();
                cal.upperLevelCostPriceCal();
            }

            // 8.插入存货成本计算持续凭证
            cal.insertStockDetail();

            // 9.插入期初库存库存成本、异动成本
            cal.insertStockTotal();

            // 10.插入存货入库单价信息
            if (level == data.getMaxLevel()) {
                // Part totals are written only when the current level equals the message's maximum
                // level.
                cal.insertPartTotal();
            }

            // All steps, including the level 0 delete, are committed together here or not at all.
            tx.commit();
            return true;
        } catch (Exception e) {
            // Failures are logged and return false, without a commit.
            log.error("队列 {}，参数：{}， 业务执行报错: {}", getTopic(), ym, e.getMessage());
            return false;
        }
    }

}
