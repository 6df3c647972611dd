/*
 * Rebuilds one month's outsourced processing share data for the current company from daily
 * production reports. execute turns the message's ym into month bounds and reads the report lines
 * with OutNum_ above 0 whose headers have Status_ 1 and fall in that month. It keeps the lines
 * whose department is in the department cache with calculation type 委外. procShareOutsourcing then
 * replaces that month's 委外 detail rows with one row per line, and its 委外 total rows with one
 * summed quantity per department, inside the transaction execute opened.
 */
package com.sytenix.cost.queue;

import cn.cerc.db.core.DataRow;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;

@Component
@Description(value = "委外工费分摊导入")
public class QueueProcShareOutsourcing extends AbstractObjectQueue<ProcShareData> {
    private static final Logger log = LoggerFactory.getLogger(QueueProcShareOutsourcing.class);

    @Override
    public Class<ProcShareData> getClazz() {
        return ProcShareData.class;
    }

    @Override
    public int getSleep() {
        return 1800;
    }

    @Override
    public boolean execute(IHandle handle, ProcShareData entity, MessageProps props) {
        try (Transaction tx = new Transaction(handle)) {
            //当前导入的年月
            String ym = entity.getYm();
            // An empty ym returns true, the same result as a success, without reading, deleting or
            // committing anything.
            if (Utils.isEmpty(ym)) {
                log.warn("公司编号 {} 的成本年月为空，请确认是否选择成本年月!", handle.getCorpNo());
                return true;
            }
            // The month bounds come from ym. procShareOutsourcing also needs ym to parse as an
            // integer; otherwise the NumberFormatException is caught and false is returned without
            // a commit.
            Datetime startTime = new Datetime(ym).toMonthBof();
            Datetime endTime = new Datetime(ym).toMonthEof();
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select h.DeptCode_,b.TBNo_,b.It_,b.OrdNo_,b.OrdIt_,b.OutNum_,b.ProcCode_,b.PartCode_");
            ds.add("from %s h", "ProDayH");
            ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
            SqlWhere where = ds.addWhere();
            where.eq("h.CorpNo_", handle.getCorpNo()).between("h.TBDate_", startTime, endTime);
            where.eq("h.Status_", 1).gt("b.OutNum_", 0).build();
            ds.openReadonly();

            //获取部门信息
            BatchCache<DeptEntity> deptBatch = EntityQuery.findBatch(handle, DeptEntity.class);

            //获取统计部门为委外的所有日常生产工艺报工分摊给统计部门
            List<DataRow> list = ds.records().stream().filter(f -> deptBatch.get(f.getString("DeptCode_")).isPresent() && deptBatch.get(f.getString("DeptCode_")).get().getCalType_() == DeptEntity.CalTypeEnum.委外).toList();

            procShareOutsourcing(handle, list, ym);
            tx.commit();
            return true;
        } catch (Exception e) {
            log.error("队列 {}，参数：{}， 业务执行报错: {}", this.getTopic(), entity.getYm(), e.getMessage());
            return false;
        }
    }

    //统计委外工费分摊
    private void procShareOutsourcing(IHandle handle, List<DataRow> list, String ym) {
        // The old rows are deleted even when list is empty, so a month with no matching reports
        // ends with no 委外 detail rows. The totals below are cleared the same way.
        EntityMany<StockProcessDetailEntity> entityDetail = EntityMany.open(handle, StockProcessDetailEntity.class, where -> where.eq("ym_", ym).eq("cal_type_", DeptEntity.CalTypeEnum.委外));
        entityDetail.deleteAll();

        //汇总部门总数
        Map<String, Double> map = new HashMap<>();

        //需要分摊的数据
        List<StockProcessDetailEntity> detailList = new ArrayList<>();

        for (DataRow row : list) {
            String opNo = row.getString("TBNo_");
            int opIt = row.getInt("It_");
            String mkNo = row.getString("OrdNo_");
            int mkIt = row.getInt("OrdIt_");
            String partCode = row.getString("PartCode_");
            String procCode = row.getString("ProcCode_");
            String deptCode = row.getString("DeptCode_");
            double num = row.getDouble("OutNum_");

            // After each addition the per-department sum is rounded with roundTo at -4, while a
            // department's first value is stored as read. For example, 2.5 then 1.25 gives 3.75.
            if (map.containsKey(deptCode)) {
                map.put(deptCode, Utils.roundTo(map.get(deptCode) + num, -4));
            } else {
                map.put(deptCode, num);
            }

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
            // share_num_ starts equal to the reported quantity.
            item.setShare_num_(num);
            item.setCal_type_(DeptEntity.CalTypeEnum.委外);
            detailList.add(item);
        }

        entityDetail.insert(detailList);

        EntityMany<StockProcessTotalEntity> entityTotal = EntityMany.open(handle, StockProcessTotalEntity.class, where -> where.eq("ym_", ym).eq("cal_type_", DeptEntity.CalTypeEnum.委外));
        entityTotal.deleteAll();

        List<StockProcessTotalEntity> totalList = new ArrayList<>();
        // One total row is built per department key, so a department appears once however many
        // lines it had.
        for (Map.Entry<String, Double> entry : map.entrySet()) {
            String deptCode = entry.getKey();

            StockProcessTotalEntity item = new StockProcessTotalEntity();
            item.setYm_(Integer.valueOf(ym));
            item.setDept_code_(deptCode);
            item.setCal_type_(DeptEntity.CalTypeEnum.委外);

            item.setTotal_num_(entry.getValue());
            totalList.add(item);
        }
        entityTotal.insert(totalList);
    }
}
