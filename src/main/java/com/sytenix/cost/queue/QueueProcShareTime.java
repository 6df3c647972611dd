/*
 * Rebuilds the time-based labour cost allocation for one cost month named in the queue message.
 * execute reads the same approved, positive-output report lines as the piece-rate queue, plus the
 * header work time. It keeps lines whose department is unknown or marked time-based. procShareTime
 * spreads each report's work time over its lines in proportion to output, and prices it at the
 * month's hourly labour cost for the process. It replaces the month's time-based detail rows and
 * the per-department totals, including cost per unit of work time. Everything runs in one
 * transaction committed at the end.
 */
package com.sytenix.cost.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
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

import com.sytenix.cost.entity.ProduceProcCostEntity;
import com.sytenix.cost.entity.StockProcessDetailEntity;
import com.sytenix.cost.entity.StockProcessTotalEntity;
import com.sytenix.trade.queue.data.ProcShareData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;

@Component
@Description("计时工费分摊导入")
@LastModified(name = "李华", date = "2023-12-14")
public class QueueProcShareTime extends AbstractObjectQueue<ProcShareData> {
    private static final Logger log = LoggerFactory.getLogger(QueueProcShareTime.class);

    @Override
    public Class<ProcShareData> getClazz() {
        return ProcShareData.class;
    }

    @Override
    public int getSleep() {
        return 1800;
    }

    @Override
    public boolean execute(IHandle handle, ProcShareData entity, MessageProps messageProps) {
        // Every read, delete and insert below shares this transaction. An exception skips the
        // commit.
        try (Transaction tx = new Transaction(handle)) {
            String ym = entity.getYm();
            if (Utils.isEmpty(ym)) {
                log.warn("公司编号 {} 的成本年月为空，请确认是否选择成本年月!", handle.getCorpNo());
                // An empty month returns true and changes nothing, so only the warning shows it
                // was skipped.
                return true;
            }

            // 获取第一天和最后一天
            Datetime startTime = new Datetime(ym).toMonthBof();
            Datetime endTime = new Datetime(ym).toMonthEof();

            MysqlQuery ds = new MysqlQuery(handle);
            // WorkTime_ comes from the header, so each line of one report repeats the same value.
            ds.add("select h.DeptCode_,b.TBNo_,b.It_,b.OrdNo_,b.OrdIt_,b.OutNum_,h.WorkTime_,b.ProcCode_,b.PartCode_");
            ds.add("from %s h", "ProDayH");
            ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
            SqlWhere where = ds.addWhere();
            where.eq("h.CorpNo_", handle.getCorpNo()).between("h.TBDate_", startTime, endTime);
            where.eq("h.Status_", 1).gt("b.OutNum_", 0).build();
            ds.openReadonly();

            // 获取计时的数据行，找不到部门的都归入到计时工费
            BatchCache<DeptEntity> deptBatch = EntityQuery.findBatch(handle, DeptEntity.class);

            // DeptCode_ is also a header column, so all lines of a report pass or fail this filter
            // together. The per-report output sums used later therefore cover every kept line of
            // that report.
            List<DataRow> list = ds.records().stream()
                    .filter(f -> deptBatch.get(f.getString("DeptCode_")).isEmpty() || deptBatch.get(f.getString("DeptCode_")).get().getCalType_() == DeptEntity.CalTypeEnum.计时).toList();

            this.procShareTime(handle, list, ym);
            tx.commit();
            return true;
        } catch (Exception e) {
            // Failures are logged and return false, without a commit.
            log.error("队列 {}，参数：{}， 业务执行报错: {}", getTopic(), entity.getYm(), e.getMessage());
            return false;
        }
    }

    private void procShareTime(IHandle handle, List<DataRow> list, String ym) {
        // 第一步，清除本月计时的生产人工成本分摊明细
        EntityMany<StockProcessDetailEntity> entityDetail = EntityMany.open(handle, StockProcessDetailEntity.class, where -> {
            where.eq("ym_", ym).eq("cal_type_", DeptEntity.CalTypeEnum.计时);
        });
        // The delete runs even when list is empty, so a month with no time-based lines ends with
        // no time-based detail rows.
        entityDetail.deleteAll();

        // 工序对应人工成本
        Set<ProduceProcCostEntity> procCostSet = EntityQuery.findMany(handle, ProduceProcCostEntity.class, ym);
        // Collectors.toMap throws if two entries share a process code or a cost is null. That
        // exception reaches execute, which returns false without committing.
        Map<String, Double> procCostMap = procCostSet.stream().collect(Collectors.toMap(k -> k.getProc_code_(), k -> k.getLabor_cost_()));

        // 按部门CODE汇总计时的 工时 与 人工成本
        Map<String, DataRow> map = new HashMap<>();

        // 第二步，计算有计时工费的数据，然后插入到生产人工成本分摊明细表里面  StockProcessDetailEntity
        List<StockProcessDetailEntity> detailList = new ArrayList<>();
        // This is the total output per report number. For example, a report with WorkTime_ 5400
        // and lines of 30 and 10 has a total of 40, so the lines get 4050 and 1350. The total is
        // never zero, because every line has OutNum_ above 0.
        Map<String, Double> reportNumMap = list.stream()
                .collect(Collectors.groupingBy(r -> r.getString("TBNo_"), Collectors.summingDouble(r -> r.getDouble("OutNum_"))));
        for (DataRow row : list) {
            String opNo = row.getString("TBNo_");
            int opIt = row.getInt("It_");
            String mkNo = row.getString("OrdNo_");
            int mkIt = row.getInt("OrdIt_");
            String partCode = row.getString("PartCode_");
            String procCode = row.getString("ProcCode_");
            String deptCode = row.getString("DeptCode_");
            double num = row.getDouble("OutNum_");
            // WorkTime_ comes from the report header, so it is shared among the report's lines in
            // proportion to their output quantity. It is read as seconds: 5400 s at 40 per hour gives
            // 1.5 × 40 = 60. An unknown process code costs 0, but its line is still written.
            double workTime = row.getDouble("WorkTime_") * num / reportNumMap.get(opNo);

            // 根据工序的标准人工成本（元/小时），计算出该出货计时工资
            double laborCost = Utils.roundTo((workTime / 3600) * procCostMap.getOrDefault(procCode, 0.0d), -4);

            // 按部门汇总，该部门的计时总和与工费总数
            if (map.containsKey(deptCode)) {
                DataRow dataRow = map.get(deptCode);
                // Each running sum is re-rounded after every addition, while a department's first
                // values are stored unrounded.
                dataRow.setValue("workTime", Utils.roundTo(dataRow.getDouble("workTime") + workTime, -4));
                dataRow.setValue("laborCost", Utils.roundTo(dataRow.getDouble("laborCost") + laborCost, -4));
                map.put(deptCode, dataRow);
            } else {
                DataRow dataRow = new DataRow();
                dataRow.setValue("workTime", workTime);
                dataRow.setValue("laborCost", laborCost);
                map.put(deptCode, dataRow);
            }

            // 生成分摊明细记录
            StockProcessDetailEntity item = new StockProcessDetailEntity();
            item.setYm_(Integer.valueOf(ym));
            item.setTb_no_(opNo);
            item.setIt_(opIt);
            item.setOrd_no_(mkNo);
            item.setOrd_it_(mkIt);
            item.setProc_code_(procCode);
            item.setPart_code_(partCode);
            item.setDept_code_(deptCode);
            item.setNum_(num);
            // Here the allocated quantity is the apportioned work time, not the output, while num_
            // still keeps the output.
            item.setShare_num_(workTime);
            item.setLabor_cost_(laborCost);
            item.setCal_type_(DeptEntity.CalTypeEnum.计时);

            detailList.add(item);
        }

        // 插入生产人工成本分摊明细表里面
        entityDetail.insert(detailList);

        // 第三步，汇总计时信息，按部门汇总并计算出的结果插入到生产人工成本分摊部门汇总表
        EntityMany<StockProcessTotalEntity> entityTotal = EntityMany.open(handle, StockProcessTotalEntity.class, where -> {
            where.eq("ym_", ym).eq("cal_type_", DeptEntity.CalTypeEnum.计时);
        });
        // Totals are deleted after the details are inserted, inside the same uncommitted
        // transaction.
        entityTotal.deleteAll();

        List<StockProcessTotalEntity> totalList = new ArrayList<>();

        // HashMap iteration gives the totals in no particular order, one per distinct department
        // code.
        for (Map.Entry<String, DataRow> entry : map.entrySet()) {
            DataRow dataRow = entry.getValue();
            String deptCode = entry.getKey();
            double workTime = dataRow.getDouble("workTime");
            double laborCost = dataRow.getDouble("laborCost");

            StockProcessTotalEntity item = new StockProcessTotalEntity();
            item.setYm_(Integer.valueOf(ym));
            item.setDept_code_(deptCode);
            item.setCal_type_(DeptEntity.CalTypeEnum.计时);
            item.setTotal_num_(workTime);
            item.setLabor_cost_(laborCost);
            // This is cost per unit of work time. For example, 5400 with cost 60 gives 60 / 5400,
            // about 0.0111. The zero guard avoids dividing by zero when a department's work time
            // is 0.
            item.setLabor_cost_rate_(workTime == 0.0 ? 0 : Utils.roundTo(laborCost / workTime, -4));

            totalList.add(item);
        }

        entityTotal.insert(totalList);
    }

}
