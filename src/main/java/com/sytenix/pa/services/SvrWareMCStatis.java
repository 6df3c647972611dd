/*
 * Serves four dashboard figures for the current corp, each through a Redis cache. Every method
 * builds a key from this class, its method name and the corp. It returns the cached JSON when that
 * decodes to at least one row. Otherwise it runs its query, stores the query JSON under the key
 * for TIMEOUT_5_MINUTES seconds and returns the query. Three methods count document headers in a
 * window ending today, and wareCategory totals quantities per class.
 */
package com.sytenix.pa.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.other.MemoryBuffer;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

@Component
@Scope("prototype")
public class SvrWareMCStatis implements IService {
    /**
     * setex takes seconds, so a cached figure can trail the database by up to 300 seconds.
     */
    static final int TIMEOUT_5_MINUTES = 300;

    @Description("待处理资产请购单数量")
    public DataSet getTarnFBNum(IHandle handle, DataRow headIn) {
        // The corp is part of the key, so each corp keeps its own cached count.
        var key = MemoryBuffer.buildObjectKey(this.getClass(), "getTarnFBNum" + handle.getCorpNo(), 10);
        var dataOut = new DataSet();
        var json = (String) null;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.get(key);
        }
        // An absent or empty value, or JSON with no rows, falls through to a fresh query.
        if (!Utils.isEmpty(json)) {
            dataOut.setJson(json);
            if (dataOut.size() > 0) {
                return dataOut.setState(1);
            }
        }

        // If today is in month M of year Y, the window runs from day 1 of month M in year Y-3 to
        // the end of today.
        var startTime = new Datetime().inc(Datetime.DateType.Year, -3).toMonthBof();
        var endTime = new Datetime().toDayEnd();

        var sql = new MysqlQuery(handle);
        sql.add("select count(*) as fb_num_ from %s", "ware_fbh");

        // Status_ above -1 counts every header whose status is 0 or higher.
        sql.addWhere().eq("CorpNo_", handle.getCorpNo()).between("TBDate_", startTime, endTime).gt("Status_", -1)
                .build();

        sql.openReadonly();
        // The write opens its own connection, which try-with-resources closes just as it closes
        // the read connection above.
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, sql.json());
        }
        return sql.setState(1);
    }

    @Description("待处理资产采购单数量")
    public DataSet getTarnDCNum(IHandle handle, DataRow headIn) {
        // Same cache-then-count flow as getTarnFBNum over ware_dch, returning dc_num_ under its
        // own key.
        var key = MemoryBuffer.buildObjectKey(this.getClass(), "getTarnDCNum" + handle.getCorpNo(), 10);
        var dataOut = new DataSet();
        var json = (String) null;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.get(key);
        }
        if (!Utils.isEmpty(json)) {
            dataOut.setJson(json);
            if (dataOut.size() > 0) {
                return dataOut.setState(1);
            }
        }

        var startTime = new Datetime().inc(Datetime.DateType.Year, -3).toMonthBof();
        var endTime = new Datetime().toDayEnd();

        var sql = new MysqlQuery(handle);
        sql.add("select count(*) as dc_num_ from %s", "ware_dch");

        sql.addWhere().eq("CorpNo_", handle.getCorpNo()).between("TBDate_", startTime, endTime).gt("Status_", -1)
                .build();

        sql.openReadonly();
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, sql.json());
        }

        return sql.setState(1);
    }

    @Description("待处理资产入库单数量")
    public DataSet getTarnAFNum(IHandle handle, DataRow headIn) {
        // Same flow as getTarnFBNum over ware_afh, returning af_num_.
        var key = MemoryBuffer.buildObjectKey(this.getClass(), "getTarnAFNum" + handle.getCorpNo(), 10);
        var dataOut = new DataSet();
        var json = (String) null;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.get(key);
        }
        if (!Utils.isEmpty(json)) {
            dataOut.setJson(json);
            if (dataOut.size() > 0) {
                return dataOut.setState(1);
            }
        }

        var startTime = new Datetime().inc(Datetime.DateType.Year, -3).toMonthBof();
        var endTime = new Datetime().toDayEnd();

        var sql = new MysqlQuery(handle);
        sql.add("select count(*) as af_num_ from %s", "ware_afh");

        sql.addWhere().eq("CorpNo_", handle.getCorpNo()).between("TBDate_", startTime, endTime).gt("Status_", -1)
                .build();

        sql.openReadonly();
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, sql.json());
        }

        return sql.setState(1);
    }

    @Description("现有器具类别数量")
    public DataSet wareCategory(IHandle handle, DataRow headIn) {
        // Same caching as the counts above, but the query has no date window.
        var key = MemoryBuffer.buildObjectKey(this.getClass(), "wareCategory" + handle.getCorpNo(), 10);
        var dataOut = new DataSet();
        var json = (String) null;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.get(key);
        }
        if (!Utils.isEmpty(json)) {
            dataOut.setJson(json);
            if (dataOut.size() > 0) {
                return dataOut.setState(1);
            }
        }
        var sql = new MysqlQuery(handle);
        // Sums Stock_ plus UseNum_ over a class's wares, e.g. wares with 3+1 and 5+0 give num_ 9.
        sql.add("select wc.ClassName_,wb.WareName_,sum(wb.Stock_+wb.UseNum_) as num_ from %s wb", "ware_basic");
        // The inner join drops wares whose ClassCode_ has no ware_class row in the same corp.
        sql.add("inner join %s wc on wb.CorpNo_=wc.CorpNo_ and wb.ClassCode_=wc.ClassCode_", "ware_class");
        sql.addWhere().eq("wb.CorpNo_", handle.getCorpNo()).build();
        // Grouping yields one row per class code.
        sql.add("group by wc.ClassCode_");
        sql.openReadonly();
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, sql.json());
        }

        return sql.setState(1);
    }
}
