/*
 * Rebuilds the piece-rate labour cost allocation for one cost month named in the queue message.
 * execute reads approved daily production report lines for the company in that month with positive
 * output, and keeps only lines whose department exists and is marked piece-rate. procSharePiece
 * then deletes that month's piece-rate detail rows and writes one row per line, with cost equal to
 * unit price times output. It then deletes the month's piece-rate department totals and writes one
 * per department. All reads, deletes and inserts share one transaction that is committed only
 * after every step succeeds.
 */
package com.sytenix.cost.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.cost.entity.StockProcessDetailEntity;
import com.sytenix.cost.entity.StockProcessTotalEntity;
import com.sytenix.trade.queue.data.ProcShareData;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.services.options.corp.CostCalMethod;

@Component
@Description("计件工费分摊导入")
public class QueueProcSharePiece extends AbstractObjectQueue<ProcShareData> {
    private static final Logger log = LoggerFactory.getLogger(QueueProcSharePiece.class);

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
        // The transaction covers the report query and every delete and insert in procSharePiece,
        // so a failure part way through commits none of them.
        try (Transaction tx = new Transaction(handle)) {
            String ym = entity.getYm();
            if (Utils.isEmpty(ym)) {
                log.warn("公司编号 {} 的成本年月为空，请确认是否选择成本年月!", handle.getCorpNo());
                // An empty month returns true without touching any table, the same result as
                // success, so only the warning records it.
                return true;
            }

            // 获取第一天和最后一天
            Datetime startTime = new Datetime(ym).toMonthBof();
            // These are the bounds for TBDate_. ym must also be all digits, because
            // Integer.valueOf(ym) later throws otherwise, and that exception ends in the catch
            // below.
            Datetime endTime = new Datetime(ym).toMonthEof();

            MysqlQuery ds = new MysqlQuery(handle);
            // Only header status 1 and lines with OutNum_ above 0 are read, so every kept line has
            // a positive quantity.
            ds.add("select h.DeptCode_,b.TBNo_,b.It_,b.OrdNo_,b.OrdIt_,b.OutNum_,b.ProcCode_,b.PartCode_,b.OriUP_");
            ds.add("from %s h", "ProDayH");
            ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
            SqlWhere where = ds.addWhere();
            where.eq("h.CorpNo_", handle.getCorpNo()).between("h.TBDate_", startTime, endTime);
            where.eq("h.Status_", 1).gt("b.OutNum_", 0).build();
            ds.openReadonly();

            // 获取有计件工费的数据行
            BatchCache<DeptEntity> deptBatch = EntityQuery.findBatch(handle, DeptEntity.class);

            // Lines whose department code is missing from the department cache are dropped here
            // and are counted by QueueProcShareTime instead. Departments with any other
            // calculation type are left out of both.
            List<DataRow> list = ds.records().stream()
                    .filter(f -> deptBatch.get(f.getString("DeptCode_")).isPresent() && deptBatch.get(f.getString("DeptCode_")).get().getCalType_() == DeptEntity.CalTypeEnum.计件).toList();

            this.procSharePiece(handle, list, ym);
            tx.commit();
            return true;
        } catch (Exception e) {
            // Failures are logged with their stack trace and return false, without a commit.
            log.error("队列 {}，参数：{}， 业务执行报错: {}", getTopic(), entity.getYm(), e.getMessage(), e);
            return false;
        }
    }

    private void procSharePiece(IHandle handle, List<DataRow> list, String ym) {

        // 第一步，清除本月计件的生产人工成本分摊明细 StockProcessDetailEntity
        EntityMany<StockProcessDetailEntity> entityDetail = EntityMany.open(handle, StockProcessDetailEntity.class, where -> {
            where.eq("ym_", ym).eq("cal_type_", DeptEntity.CalTypeEnum.计件);
        });
        // The delete runs even when list is empty, so a month with no piece-rate lines ends with
        // no piece-rate detail rows.
        entityDetail.deleteAll();

        // 按部门CODE汇总计件的 数量 与 人工成本，即 StockProcessTotalEntity
        DataSet dataTotal = new DataSet();

        // 第二步，计算有计件工费的数据，然后插入到生产人工成本分摊明细表里面 StockProcessDetailEntity
        List<StockProcessDetailEntity> detailList = new ArrayList<>();
        // Each line's cost is rounded with the company's unit price precision, while the
        // department running sums below use the fixed -4 setting.
        int pointUP = CostCalMethod.getPoint(handle);
        for (DataRow row : list) {
            String opNo = row.getString("TBNo_");
            int opIt = row.getInt("It_");
            String mkNo = row.getString("OrdNo_");
            int mkIt = row.getInt("OrdIt_");
            String partCode = row.getString("PartCode_");
            String procCode = row.getString("ProcCode_");
            String deptCode = row.getString("DeptCode_");
            double num = row.getDouble("OutNum_");
            double price = row.getDouble("OriUP_");

            // 根据存货的计件工费单价，计算出该出货计件工资
            double laborCost = Utils.roundTo(price * num, pointUP);
            // 按计件部门汇总，该部门的计件总和与工费总数
            if (dataTotal.locate("dept_code_", deptCode)) {
                dataTotal.setValue("num_", Utils.roundTo(dataTotal.getDouble("num_") + num, -4));
                dataTotal.setValue("labor_cost_", Utils.roundTo(dataTotal.getDouble("labor_cost_") + laborCost, -4));
            } else {
                // append adds a department row and moves the cursor onto it, so the next three
                // setValue calls fill that row.
                dataTotal.append();
                dataTotal.setValue("dept_code_", deptCode);
                dataTotal.setValue("num_", num);
                dataTotal.setValue("labor_cost_", laborCost);
            }

            // 生成分摊明细记录
            StockProcessDetailEntity item = new StockProcessDetailEntity();
            // This can throw for a non-numeric ym after the delete above, so the transaction is
            // not committed.
            item.setYm_(Integer.valueOf(ym));
            item.setTb_no_(opNo);
            item.setIt_(opIt);
            item.setOrd_no_(mkNo);
            item.setOrd_it_(mkIt);
            item.setProc_code_(procCode);
            item.setPart_code_(partCode);
            item.setDept_code_(deptCode);
            item.setNum_(num);
            item.setProc_price_(price);
            // For piece-rate lines the allocated quantity is the output itself. The time-based
            // queue stores apportioned work time here instead.
            item.setShare_num_(num);
            item.setLabor_cost_(laborCost);
            item.setCal_type_(DeptEntity.CalTypeEnum.计件);

            detailList.add(item);
        }

        // 插入生产人工成本分摊明细表里面
        entityDetail.insert(detailList);

        // 第三步，汇总计件信息，按部门汇总并计算出的结果插入到生产人工成本分摊部门汇总表
        EntityMany<StockProcessTotalEntity> entityTotal = EntityMany.open(handle, StockProcessTotalEntity.class, where -> {
            where.eq("ym_", ym).eq("cal_type_", DeptEntity.CalTypeEnum.计件);
        });
        // Totals are deleted only after the details are inserted. Both steps are in the caller's
        // transaction, so neither is committed alone.
        entityTotal.deleteAll();

        List<StockProcessTotalEntity> totalList = new ArrayList<>();

        // This rewinds the in-memory department table before fetch walks its rows, giving one
        // total per distinct department code.
        dataTotal.first();
        while (dataTotal.fetch()) {
            StockProcessTotalEntity item = new StockProcessTotalEntity();
            item.setYm_(Integer.valueOf(ym));
            item.setDept_code_(dataTotal.getString("dept_code_"));
            item.setCal_type_(DeptEntity.CalTypeEnum.计件);
            item.setTotal_num_(dataTotal.getDouble("num_"));
            item.setLabor_cost_(dataTotal.getDouble("labor_cost_"));
            totalList.add(item);
        }

        // labor_cost_rate_ is not set for piece-rate totals, unlike the time-based totals.
        entityTotal.insert(totalList);
    }

}
