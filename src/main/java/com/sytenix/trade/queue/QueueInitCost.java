/*
 * Queue job that builds opening cost balances for a month from the previous month's stock. It
 * takes the first day of the requested month, clears all InitCostEntity rows, and sums stock per
 * part for the previous month, skipping zero stock and parts with Classify_ 1. For each part it
 * turns the purchase price into a tax-exclusive price where a known supplier exists and adds work,
 * charge and other unit costs from CostTools. It then inserts one opening row per part with its
 * amount. The user is notified and the transaction is committed at the end, and the job returns
 * false on any exception.
 */
package com.sytenix.trade.queue;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.trade.queue.data.StockPartCostData;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.trade.entity.InitCostEntity;
import site.diteng.common.trade.other.CostTools;

@Component
@LastModified(name = "李明", date = "2023-10-28")
@Description("计算期初成本开账队列")
public class QueueInitCost extends AbstractObjectQueue<StockPartCostData> {
    private static final Logger log = LoggerFactory.getLogger(QueueInitCost.class);

    public Class<StockPartCostData> getClazz() {
        return StockPartCostData.class;
    }

    public int getSleep() {
        return 1800;
    }

    @Override
    public boolean execute(IHandle handle, StockPartCostData entity, MessageProps props) {
        // 启用事务
        try (Transaction tx = new Transaction(handle)) {
            // An empty ym returns true before anything is written, so the message is treated as
            // handled with no change.
            String ym = entity.getYm();
            int pointUP = CostCalMethod.getPoint(handle);
            if (Utils.isEmpty(ym)) {
                return true;
            }
            // 获取本月第一天
            FastDate time = new Datetime(ym).toMonthBof().toFastDate();
            // 算上个月库存数量做成本开账
            String initYm = time.inc(Datetime.DateType.Month, -1).getYearMonth();
            // For example, a ym in March gives a time of 1 March and an initYm of February, whose
            // stock is used as the opening balance.
            EntityMany<InitCostEntity> entityInit = EntityMany.open(handle, InitCostEntity.class);
            // Every row loaded without a filter is deleted, so each run rebuilds the opening data
            // from scratch.
            entityInit.deleteAll();
            // Sums Stock_ per part for this corporation and initYm; the PartInfo join supplies
            // supplier code and InUP_ for each part.
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select p.Code_,sum(st.Stock_) as Stock_,p.SupCode_,p.InUP_");
            ds.add("from %s st", "StockNum");
            ds.add("inner join %s p on p.CorpNo_=st.CorpNo_ and p.Code_=st.PartCode_", "PartInfo");
            SqlWhere dsWhere = ds.addWhere();
            dsWhere.eq("st.CorpNo_", handle.getCorpNo())
                    .eq("st.YM_", initYm)
                    .neq("st.Stock_", 0);
            dsWhere.neq("p.Classify_", 1).build();
            ds.add("group by st.PartCode_");
            ds.openReadonly();
            // Suppliers are cached in a batch so their tax rate can be looked up by code for each
            // part.
            BatchCache<SupInfoEntity> supBatch = EntityQuery.findBatch(handle, SupInfoEntity.class);
            while (ds.fetch()) {
                String partCode = ds.getString("Code_");
                // Starts from the part's InUP_; it stays unchanged when there is no supplier code
                // or the supplier is not found.
                double inup = Utils.roundTo(ds.getDouble("InUP_"), pointUP);
                // 进价转换为不含税价格
                String supCode = ds.getString("SupCode_");
                if (Utils.isNotEmpty(supCode)) {
                    Optional<SupInfoEntity> supOptional = supBatch.get(supCode);
                    if (supOptional.isPresent()) {
                        // 获取采购价格，转换为不含税价格
                        DataSet mq = CostTools.getCDPrice(handle, supCode, partCode);
                        // 如果没有采购价格，用inup直接除以1+供应商税率
                        if (mq.eof()) {
                            // Tax rate is used as a fraction, e.g. inup 113 with TaxRate_ 0.13
                            // gives 100.
                            inup = Utils.roundTo(inup / (1 + supOptional.get().getTaxRate_()), pointUP);
                        } else {
                            // 如果有采购价，用采购价除以1+税率
                            inup = Utils.roundTo(mq.getDouble("OriUP_") / (1 + mq.getDouble("TaxRate_")), pointUP);
                        }
                    }
                }
                // 计算其他费用
                Map<String, Double> map = CostTools.getProjectOriUP(handle, inup, ym, pointUP);
                // Copies inup to a variable that is never reassigned so the lambda can capture it.
                double partOriup = inup;
                // Skips a part already present in the loaded rows, so the same part code is never
                // inserted twice.
                if (!entityInit.dataSet().locate("part_code_", partCode)) {
                    entityInit.insert(item -> {
                        item.setPart_code_(partCode);
                        item.setStock_(ds.getDouble("Stock_"));
                        item.setTb_date_(time);
                        item.setPart_oriup_(partOriup);
                        item.setWork_oriup_(map.getOrDefault("workOriUP", 0.0));
                        item.setCharge_oriup_(map.getOrDefault("chargeOriUP", 0.0));
                        item.setOther_oriup_(map.getOrDefault("otherOriUP", 0.0));
                        // 计算期初开账金额，数量乘以各项单价之和
                        double amount = Utils.roundTo((ds.getDouble("Stock_") * (partOriup + item.getWork_oriup_() + item.getCharge_oriup_() + item.getOther_oriup_())), pointUP);
                        item.setAmount_(amount);
                    });
                }
            }
            // 发送通知信息
            new MVDefaultSender(handle.getUserCode(), Lang.as("成本期初开账"),
                    Lang.as("成本期初开账数据导入完成，您可以前往查询数据")).send(handle);
            // 提交
            tx.commit();
            return true;
        } catch (Exception e) {
            // On error the transaction is not committed, and false is returned.
            log.error("队列 {}，参数：{}， 业务执行报错: {}", this.getTopic(), entity.getYm(), e.getMessage(), e);
        }
        // Reached only when the catch block ran.
        return false;
    }
}
