/*
 * Builds the opening inventory-cost rows for a cost month taken from the queued message. The
 * previous month's stock quantities are summed per part across all warehouses, and each part gets
 * one row valued at the cost month's unit costs. execute wraps the work in a transaction, calls
 * stockInit, commits, and then notifies the user on the handle. stockInit clears the rows that
 * EntityMany.open loads with no filter before inserting the new batch, so each run replaces the
 * stored set rather than adding to it.
 */
package com.sytenix.cost.queue;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.cost.entity.Productcost;
import com.sytenix.cost.entity.StockInitCostEntity;
import com.sytenix.trade.queue.data.StockPartCostData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.stock.entity.Stocknum;

@Component
@Description("存货成本期初计算队列")
public class QueueStockInitCost extends AbstractObjectQueue<StockPartCostData> {
    private static final Logger log = LoggerFactory.getLogger(QueueStockPartInit.class);

    @Override
    public Class<StockPartCostData> getClazz() {
        // Tells the base queue which class the message payload is read into.
        return StockPartCostData.class;
    }

    @Override
    public int getSleep() {
        return 1800;
    }

    @Override
    public boolean execute(IHandle handle, StockPartCostData entity, MessageProps props) {
        // Everything runs in one transaction. An empty month returns true; a caught exception is
        // logged, the commit is skipped and false is returned.
        try (Transaction tx = new Transaction(handle)) {
            String ym = entity.getYm();
            // With no cost month the method warns and returns true before anything is deleted or
            // written.
            if (Utils.isEmpty(ym)) {
                log.warn("公司编号 {} 存货成本年月为空，请在系统参数设置中设置成本年月", handle.getCorpNo());
                return true;
            }
            // The cost month is parsed and stepped back one month, so 202405 gives 202404 and
            // 202401 gives 202312.
            Datetime startTime = new Datetime(ym);
            // 期初-上月
            String initYm = startTime.inc(Datetime.DateType.Month, -1).getYearMonth();
            // Stock quantities come from initYm, while the row stamp and the unit costs use ym.
            stockInit(handle, ym, initYm);
            // 提交事务
            tx.commit();
            // 导入成功后给予消息提示
            new MVDefaultSender(handle.getUserCode(), Lang.as("存货期初数据导入"), Lang.as("存货期初数据导入完成，您可以前往查询数据"))
                    .send(handle);
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace; the uncommitted work,
            // including the delete, is not committed.
            log.error("队列 {}，参数：{}， 业务执行报错: {}", this.getTopic(), entity.getYm(), e.getMessage());
            return false;
        }
        return true;
    }

    private void stockInit(IHandle handle, String ym, String initYm) {
        // pointUP is the rounding precision passed to Utils.roundTo for every amount.
        int pointUP = CostCalMethod.getPoint(handle);
        EntityMany<StockInitCostEntity> entityInit = EntityMany.open(handle, StockInitCostEntity.class);
        entityInit.deleteAll();
        // 上月存货数据汇总
        EntityMany<Stocknum> entityStock = EntityMany.open(handle, Stocknum.class, where -> {
            where.eq("YM_", initYm);
            where.neq("Stock_", 0);
        });
        // ds collects one row per part code, dropping the warehouse dimension.
        DataSet ds = new DataSet();
        // 汇总各个仓库的存货，去除仓库维度
        DataSet dataStock = entityStock.dataSet();
        while (dataStock.fetch()) {
            // A repeated part adds its quantity to the existing row, rounded to 4 decimals (1.5
            // and 2.25 give 3.75); a new part copies the whole stock row, so its other columns
            // keep the first warehouse's values.
            if (ds.locate("PartCode_", dataStock.getString("PartCode_"))) {
                ds.setValue("Stock_",
                        Utils.roundTo(ds.getDouble("Stock_") + dataStock.getDouble("Stock_"), -4));
            } else {
                ds.append();
                ds.copyRecord(dataStock.current());
            }
        }
        // 产品信息批量缓存
        BatchCache<PartinfoEntity> partBatch = EntityQuery.findBatch(handle, PartinfoEntity.class);
        // 成本配置批量缓存
        Map<String, Productcost> map = EntityMany.open(handle, Productcost.class, ym).stream()
                .collect(Collectors.toMap(Productcost::getPartCode_, Function.identity()));
        // 期初存货
        List<StockInitCostEntity> initList = new ArrayList<>();
        // Rewinds ds for the second pass, because the summing loop left the cursor at its end.
        ds.first();
        // The same warehouse code from QueueStockCostTotal is stamped on every row.
        String cwCode = SpringBean.get(QueueStockCostTotal.class).cwCode();
        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            double stock = ds.getDouble("Stock_");
            Optional<PartinfoEntity> partOption = partBatch.get(partCode);
            // Parts with no part record are skipped.
            if (partOption.isEmpty()) {
                continue;
            }
            PartinfoEntity part = partOption.get();
            // 检查配件是否应该纳入成本计算
            if (part.getClassify_() == 1) {
                continue;
            }
            // 检查数据是否重复
            if (entityInit.dataSet()
                    .locate("part_code_;cw_code_", partCode, cwCode)) {
                continue;
            }
            // 插入期初存货
            StockInitCostEntity item = new StockInitCostEntity();
            item.setYm_(ym);
            item.setPart_code_(partCode);
            item.setCw_code_(cwCode);
            item.setStock_(stock);
            Productcost productcost = map.get(partCode);
            // Without a cost row all four unit costs are 0, so the amount is 0.
            if (productcost != null) {
                item.setMaterial_cost_(productcost.getMaterialUP_());
                item.setLabor_cost_(productcost.getLaborUP_());
                item.setMake_cost_(productcost.getMakeUP_());
                item.setOther_cost_(productcost.getOtherUP_());
            } else {
                item.setMaterial_cost_(0d);
                item.setLabor_cost_(0d);
                item.setMake_cost_(0d);
                item.setOther_cost_(0d);
            }
            // The amount is the sum of the four unit costs times the quantity: unit costs 2, 0.5,
            // 0.3 and 0.2 with a stock of 10 give 30.
            item.setAmount_(Utils.roundTo(
                    (item.getMaterial_cost_() + item.getLabor_cost_() + item.getMake_cost_() + item.getOther_cost_())
                            * item.getStock_(),
                    pointUP));
            initList.add(item);
        }
        // 批量插入期初存货
        entityInit.insert(initList);
    }

}
