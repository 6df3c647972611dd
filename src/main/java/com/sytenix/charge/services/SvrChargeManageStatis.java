/*
 * Works out month-to-date expense figures for the caller's corporation and returns them as small
 * data sets for a dashboard of headline numbers, a per-department series and a per-expense-type
 * series. Each public method first reads a Redis entry keyed by class, method name and corporation
 * number, and returns it if it decodes to at least one row. Otherwise it queries MySQL for the
 * current calendar month, builds the rows, and writes them back to Redis for five minutes. Only
 * rows with Status_=1 are counted.
 */
package com.sytenix.charge.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.other.MemoryBuffer;

import com.sytenix.charge.entity.ChargeTypeEntity;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.diteng.common.admin.entity.DeptEntity;

@Description(value = "费用管理MC统计")
@Scope("prototype")
@Component
public class SvrChargeManageStatis implements IService {

    // 数据缓存时效(5分钟)
    private static final int TIMEOUT_5_MINUTES = 60 * 5;

    // 小数点保留位数
    private static final int amountScale = -2;

    @Description(value = "统计本月请购金额、本月入库数量、本月报销金额、本月领用数量")
    public DataSet getData(IHandle handle, DataRow headIn) {
        Class<?> objectName = this.getClass();
        String bookId = String.join(".", "SvrChargeManageStatis.getData", handle.getCorpNo());
        // The corporation number is part of bookId, so each corporation gets its own cache entry
        // and never sees another's figures.
        String key = MemoryBuffer.buildObjectKey(objectName, bookId, 10);
        DataSet ds = new DataSet();
        String json = null;

        // Try-with-resources hands the Redis connection back even if the read throws.
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.get(key);
        }
        // A cached set with no rows is not trusted, so the figures are recomputed.
        if (!Utils.isEmpty(json)) {
            ds.setJson(json);
            if (ds.size() > 0) {
                return ds.setOk();
            }
        }

        // The range runs from the start of the first day of this month to the end of the month,
        // and BETWEEN includes both ends.
        Datetime startTime = new Datetime().toMonthBof().toDayStart(), endTime = new Datetime().toMonthEof();
        MysqlQuery mq = new MysqlQuery(handle);
        // A single pass over the supply documents yields three totals. CASE picks the column by
        // document type: FC sums OriAmount_, while AU and BU sum Num_.
        mq.add("select sum(case when h.TB_='FC' then b.OriAmount_ else 0 end) as FCAmount,");
        mq.add("sum(case when h.TB_='AU' then b.Num_ else 0 end) as AUNum,");
        mq.add("sum(case when h.TB_='BU' then b.Num_ else 0 end) as BUNum");
        mq.add("from %s h", "t_office_supply_h");
        mq.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_office_supply_b");
        mq.add("where h.CorpNo_='%s' and h.TBDate_ between '%s' and '%s'", handle.getCorpNo(), startTime, endTime);
        mq.add("and h.TB_ in ('BU','AU','FC') and h.Status_=1");
        mq.openReadonly();

        // Reimbursement amounts are in a different table, so they need a second query over the
        // same date range.
        MysqlQuery mqReimbursed = new MysqlQuery(handle);
        mqReimbursed.add("select sum(Amount_) as ERAmount");
        mqReimbursed.add("from %s", "t_charge_reimbursed_h");
        mqReimbursed.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s'", handle.getCorpNo(), startTime, endTime);
        mqReimbursed.add("and Status_=1");
        mqReimbursed.openReadonly();

        // The four rows always come in this order (FC, AU, ER, BU). Each row falls back to 0 only
        // when its query returns no row at all.
        ds.append().setValue("key_", Lang.as("本月请购金额")).setValue("code_", "FCAmount").setValue("value_", mq.eof() ? 0 : Utils.roundTo(mq.getDouble("FCAmount"), amountScale));
        ds.append().setValue("key_", Lang.as("本月入库数量")).setValue("code_", "AUNum").setValue("value_", mq.eof() ? 0 : Utils.roundTo(mq.getDouble("AUNum"), amountScale));
        ds.append().setValue("key_", Lang.as("本月报销金额")).setValue("code_", "ERAmount").setValue("value_", mqReimbursed.eof() ? 0 : Utils.roundTo(mqReimbursed.getDouble("ERAmount"), amountScale));
        ds.append().setValue("key_", Lang.as("本月领用数量")).setValue("code_", "BUNum").setValue("value_", mq.eof() ? 0 : Utils.roundTo(mq.getDouble("BUNum"), amountScale));

        // The result is cached only after all rows are built, so a failed query leaves no partial
        // entry behind.
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, ds.json());
        }
        // A fresh result is marked with setState(1), while a cached hit returns through setOk().
        return ds.setState(1);
    }

    @Description(value = "本月各部门报销金额前4+其它")
    public DataSet getLineData1(IHandle handle, DataRow headIn) {
        Class<?> objectName = this.getClass();
        String bookId = String.join(".", "SvrChargeManageStatis.getLineData1", handle.getCorpNo());
        String key = MemoryBuffer.buildObjectKey(objectName, bookId, 10);
        DataSet ds = new DataSet();
        String json = null;

        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.get(key);
        }
        if (!Utils.isEmpty(json)) {
            ds.setJson(json);
            if (ds.size() > 0) {
                return ds.setOk();
            }
        }

        // Uses the same month window as getData, so the two stay consistent.
        Datetime startTime = new Datetime().toMonthBof().toDayStart(), endTime = new Datetime().toMonthEof();
        MysqlQuery mq = new MysqlQuery(handle);
        mq.add("select DeptCode_,sum(Amount_) as ERAmount");
        mq.add("from %s", "t_charge_reimbursed_h");
        mq.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s'", handle.getCorpNo(), startTime, endTime);
        mq.add("and Status_=1");
        mq.add("group by DeptCode_");
        // Sorting in descending order makes the first four rows the four largest departments,
        // which the loop below depends on.
        mq.add("order by ERAmount desc");
        mq.openReadonly();

        // 统计所有部门的金额
        double totalAmount = mq.records().stream().mapToDouble(m -> m.getDouble("ERAmount")).sum();

        // 累计已列出的金额，用于计算其它金额
        double sumAmount = 0;
        // 获取部门表的数据
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        // The total is taken from every record before the loop. The fifth record then adds one
        // "other" row worth total minus the first four and stops. For example, with 50, 40, 30,
        // 20, 10 and 5 the total is 155, the first four add up to 140, and "other" is 15. With
        // four or fewer departments there is no "other" row.
        for (mq.first(); mq.fetch(); ) {
            // 前4部门保留，并且第五笔收集为其它
            if (mq.recNo() > 4) {
                ds.append().setValue("name_", Lang.as("其他")).setValue("value_", Utils.roundTo(totalAmount - sumAmount, amountScale));
                break;
            }
            sumAmount += mq.getDouble("ERAmount");
            // The department code is turned into a display name through the batch cache built
            // above, rather than by one query per row.
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, mq.getString("DeptCode_"));
            ds.append().setValue("name_", deptName).setValue("value_", Utils.roundTo(mq.getDouble("ERAmount"), amountScale));
        }

        // If there were no reimbursements, the empty set is still written, but the check on read
        // ignores it.
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, ds.json());
        }
        return ds.setState(1);
    }

    @Description(value = "本月费用分类别报销金额比例图")
    public DataSet getPieData1(IHandle handle, DataRow headIn) {
        Class<?> objectName = this.getClass();
        String bookId = String.join(".", "SvrChargeManageStatis.getPieData1", handle.getCorpNo());
        String key = MemoryBuffer.buildObjectKey(objectName, bookId, 10);
        DataSet ds = new DataSet();
        String json = null;

        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.get(key);
        }
        if (!Utils.isEmpty(json)) {
            ds.setJson(json);
            if (ds.size() > 0) {
                return ds.setOk();
            }
        }

        // This joins the body lines so amounts can be grouped by ExpenseCode_, while the date and
        // status filters stay on the header.
        Datetime startTime = new Datetime().toMonthBof().toDayStart(), endTime = new Datetime().toMonthEof();
        MysqlQuery mq = new MysqlQuery(handle);
        mq.add("select b.ExpenseCode_,sum(b.Amount_) as ERAmount");
        mq.add("from %s h", "t_charge_reimbursed_h");
        mq.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_charge_reimbursed_b");
        mq.add("where h.CorpNo_='%s' and h.TBDate_ between '%s' and '%s'", handle.getCorpNo(), startTime, endTime);
        mq.add("and h.Status_=1");
        mq.add("group by b.ExpenseCode_");
        mq.add("order by ERAmount desc");
        mq.openReadonly();

        // 统计所有费用类别的金额
        double totalAmount = mq.records().stream().mapToDouble(m -> m.getDouble("ERAmount")).sum();

        // 累计已列出的金额，用于计算其它金额
        double sumAmount = 0;
        // 获取费用类别表的数据
        BatchCache<ChargeTypeEntity> typeBatch = EntityQuery.findBatch(handle, ChargeTypeEntity.class);
        // Works like the department loop: the top four expense types are kept and the rest are
        // folded into one "other" row from the precomputed total.
        for (mq.first(); mq.fetch(); ) {
            // 前4类别保留，并且第五笔收集为其它
            if (mq.recNo() > 4) {
                ds.append().setValue("name_", Lang.as("其他")).setValue("value_", Utils.roundTo(totalAmount - sumAmount, amountScale));
                break;
            }
            sumAmount += mq.getDouble("ERAmount");
            // The expense type name is looked up by ExpenseCode_ through the ChargeTypeEntity
            // batch cache.
            String expenseName = typeBatch.getOrDefault(ChargeTypeEntity::getName_, mq.getString("ExpenseCode_"));
            ds.append().setValue("name_", expenseName).setValue("value_", Utils.roundTo(mq.getDouble("ERAmount"), amountScale));
        }

        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, ds.json());
        }
        return ds.setState(1);
    }

    /**
     * Passes this class to ServiceSign.buildSourceCode when run on its own.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrChargeManageStatis.class);
    }
}
