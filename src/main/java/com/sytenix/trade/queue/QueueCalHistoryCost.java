/*
 * Queue job that rebuilds shift cost rows from a start date carried in the message, all inside one
 * transaction. It deletes ShiftCostEntity rows dated from the start date up to now, one
 * DurationSplit section at a time. It then gathers headers with Status_ 1 dated on the start date
 * from six document tables into one dataset and sorts them with CostDetailSort. For each document
 * it picks an ICostCalSource bean from the document number and runs getDetailData followed by
 * calCostPrice. The work is committed only after every document is processed, and the job returns
 * false when an exception occurs.
 */
package com.sytenix.trade.queue;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.queue.AbstractObjectQueue;
import cn.cerc.mis.tools.DurationSection;
import cn.cerc.mis.tools.DurationSplit;

import com.sytenix.trade.other.CostDetailSort;
import com.sytenix.trade.queue.data.CalHistoryCostData;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.pur.entity.Trana2h;
import site.diteng.common.retail.entity.Tranb2h;
import site.diteng.common.stock.entity.Tranb1hEntity;
import site.diteng.common.stock.entity.Tranb3h;
import site.diteng.common.stock.entity.Tranc2hEntity;
import site.diteng.common.stock.entity.Trand2h;
import site.diteng.common.trade.entity.ShiftCostEntity;
import site.diteng.common.trade.other.ICostCalSource;
import site.diteng.common.trade.queue.data.CalCostPriceData;

@Component
@Description("成本单价重新计算")
@LastModified(name = "李明", date = "2024-02-02")
public class QueueCalHistoryCost extends AbstractObjectQueue<CalHistoryCostData> {
    private static final Logger log = LoggerFactory.getLogger(QueueCalHistoryCost.class);

    /**
     * Tells the queue which message class to deserialize into.
     */
    public Class<CalHistoryCostData> getClazz() {
        return CalHistoryCostData.class;
    }

    public int getSleep() {
        return 1800;
    }

    @Override
    public boolean execute(IHandle handle, CalHistoryCostData entity, MessageProps props) {
        try (Transaction tx = new Transaction(handle)) {
            // 删除历史记录
            Datetime startDate = entity.getStartDate();
            // Splits the span from the start date to now into sections so each delete is bounded
            // by one section's date range.
            DurationSplit duration = new DurationSplit(startDate, new Datetime());
            for (DurationSection section : duration) {
                Datetime datefrom = section.getDateFrom();
                Datetime dateto = section.getDateTo();
                EntityMany.open(handle, ShiftCostEntity.class, where -> where.between("tb_date_", datefrom, dateto)).deleteAll();
            }
            // Precision is read once and passed to every source, so all documents in this run
            // round the same way.
            int pointUP = CostCalMethod.getPoint(handle);
            // Each appendDataSet adds one document type's headers to a single dataset, so all
            // types are handled in one sorted pass.
            DataSet data = new DataSet();
            EntityMany<Trana2h> entityA2H = EntityMany.open(handle, Trana2h.class, where -> where.eq("TBDate_", startDate)
                    .eq("Status_", 1));
            data.appendDataSet(entityA2H.dataSet());

            EntityMany<Tranb1hEntity> entityB1H = EntityMany.open(handle, Tranb1hEntity.class, where -> where.eq("TBDate_", startDate)
                    .eq("Status_", 1));
            data.appendDataSet(entityB1H.dataSet());

            EntityMany<Tranb2h> entityB2H = EntityMany.open(handle, Tranb2h.class, where -> where.eq("TBDate_", startDate)
                    .eq("Status_", 1));
            data.appendDataSet(entityB2H.dataSet());

            EntityMany<Tranc2hEntity> entityC2H = EntityMany.open(handle, Tranc2hEntity.class, where -> where.eq("TBDate_", startDate)
                    .eq("Status_", 1));
            data.appendDataSet(entityC2H.dataSet());

            EntityMany<Trand2h> entityD2H = EntityMany.open(handle, Trand2h.class, where -> where.eq("TBDate_", startDate)
                    .eq("Status_", 1));
            data.appendDataSet(entityD2H.dataSet());

            EntityMany<Tranb3h> entityB3H = EntityMany.open(handle, Tranb3h.class, where -> where.eq("TBDate_", startDate)
                    .eq("Status_", 1));
            data.appendDataSet(entityB3H.dataSet());

            // The order of processing is set here, before fetching; each calCostPrice reads the
            // part's last balance, so the order of documents feeds into the costs.
            data.setSort(new CostDetailSort());

            while (data.fetch()) {
                String tbNo = data.getString("TBNo_");
                // The bean is chosen by the two characters of the document number that start at
                // position 1.
                ICostCalSource costBean = ICostCalSource.getBean(Utils.copy(tbNo, 1, 2));
                // Returning true here stops the loop before commit is reached and reports the
                // message as handled.
                if (costBean == null) {
                    log.error("队列 {} 消费失败，参数：{}，没有找到对应的计算方法！", this.getTopic(), tbNo);
                    return true;
                }
                List<CalCostPriceData> lists = costBean.getDetailData(handle, tbNo, pointUP);
                // The details are read and then costed one document at a time, in the sorted
                // order.
                costBean.calCostPrice(handle, lists, pointUP);
            }
            // 提交事务
            tx.commit();
            return true;
        } catch (Exception e) {
            // Failures are logged, and false is returned so the message is not treated as consumed.
            log.error("队列 {}，参数：{}， 业务执行报错: {}", this.getTopic(), entity.getStartDate(), e.getMessage());
            return false;
        }
    }
}
