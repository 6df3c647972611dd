/*
 * Runs one level of the standard cost calculation for the month and level in the queue message,
 * inside a transaction. Level 0 goes to the material calculation and any other level to the
 * product calculation. The message returns true only after a commit, and returns false when any
 * exception occurs.
 */
package com.sytenix.cost.queue;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.trade.queue.data.StandardCostCalData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Description("标准成本计算队列")
public class QueueStandardCostCal extends AbstractObjectQueue<StandardCostCalData> {
    private static final Logger log = LoggerFactory.getLogger(QueueStandardCostCal.class);

    @Override
    public Class<StandardCostCalData> getClazz() {
        return StandardCostCalData.class;
    }

    @Override
    public boolean execute(IHandle handle, StandardCostCalData entity, MessageProps messageProps) {
        try (Transaction tx = new Transaction(handle)) {
            String ym = entity.getYm();
            if (Utils.isEmpty(ym)) {
                // An empty month returns true with no log entry and no calculation, unlike the
                // other cost queues, which warn.
                return true;
            }
            int level = entity.getLevel();
            // Only level 0 takes the material path. Every other value, including negative ones,
            // goes to the product calculation.
            if (level == 0) {
                new MaterialStandardCostCal(handle, ym, level).materialCal();
            } else {
                ProductStandardCostCal cal = new ProductStandardCostCal(handle, ym, level);
                cal.productCal();
            }

            // The commit happens only after the chosen calculation returns without throwing.
            tx.commit();
            return true;
        } catch (Exception e) {
            // Failures are logged with ym and level and return false, without a commit.
            log.error("队列 {}，参数：{},{}， 业务执行报错: {}", getTopic(), entity.getYm(),
                    entity.getLevel(), e.getMessage());
            return false;
        }
    }

}
