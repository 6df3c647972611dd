/*
 * Serves dashboard figures for the caller's corporation: a three-row summary, a six-month series
 * of device creations, and a count of live content per type. Each query method uses the same
 * read-through Redis cache. It builds a key from the method name and corp number, returns the
 * cached value when present, and otherwise runs a read-only MySQL query, pads missing months or
 * types with zero rows, stores the result for five minutes and returns it. getData takes its
 * counts from the two private counters, which cache under separate keys, so its rows may come from
 * cache entries filled at different times.
 */
package com.sytenix.my.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.other.MemoryBuffer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.diteng.common.admin.entity.AdvertContentHEntity;

@Component
@Scope("prototype")
@Description(value = "看板MC统计")
public class SvrKanbanStatis implements IService {
    /**
     * Cache lifetime in seconds for setex: 60 * 5 = 300.
     */
    private static final int TIMEOUT_5_MINUTES = 60 * 5;

    @Description(value = "统计素材资源数、看板内容数以及看板设备数")
    public DataSet getData(IHandle handle, DataRow headIn) {
        // Each figure is a row keyed by code_ rather than a column, so the caller finds a value by
        // its code.
        DataSet ds = new DataSet();

        // 素材资源数，固定为2
        ds.append().setValue("code_", "source_num_").setValue("value_", 2);
        // 当前使用中的设备总数（设备状态为使用中）
        ds.append().setValue("code_", "device_num_").setValue("value_", getDeivceNum(handle));
        // 当前生效中的看板内容总数
        ds.append().setValue("code_", "content_num_").setValue("value_", getContentNum(handle));

        return ds.setOk();
    }

    @Description(value = "近半年设备部署数")
    public DataSet getLineData1(IHandle handle, DataRow headIn) {
        // The key includes the corp number, so corporations never read each other's cached series.
        String key = MemoryBuffer.buildObjectKey(SvrKanbanStatis.class, String.join(".", "getLineData1", handle.getCorpNo()),
                10);
        DataSet dataSet = new DataSet();
        String json = null;
        try (Jedis redis = JedisFactory.getJedis(); ) {
            json = redis.get(key);
        }
        // A missing value, an empty string or JSON that decodes to zero rows all count as a miss,
        // so an empty result is never served from cache and the query runs again.
        if (!Utils.isEmpty(json)) {
            dataSet.setJson(json);
            if (dataSet.size() > 0) {
                return dataSet.setOk();
            }
        }

        // The time is read once, so the query range and the padding loop below cover the same six
        // months.
        Datetime now = new Datetime();
        MysqlQuery query = new MysqlQuery(handle);
        // The doubled percent signs are escapes because query.add formats its text with %s, so
        // MySQL receives %Y%m. The padding loop matches name_ against getYearMonth, so the two
        // must produce the same text.
        query.add("select date_format(create_time_,'%%Y%%m') as name_,count(*) as value_ from %s",
                "s_advert_device");
        query.addWhere()
                .eq("corp_no_", handle.getCorpNo())
                .between("create_time_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toMonthEof())
                .build();
        query.add("group by name_");
        query.add("order by name_");
        query.openReadonly();
        // 先拼接缺少的月份，勿动
        for (int i = 5; i >= 0; i--) {
            Datetime datetime = now.inc(Datetime.DateType.Month, -i);
            if (!query.locate("name_", datetime.getYearMonth())) {
                query.append().setValue("name_", datetime.getYearMonth()).setValue("value_", 0);
            }
        }
        // 补齐月份后重新按name_排序
        query.setSort(new String[]{"name_"});
        try (Jedis redis = JedisFactory.getJedis(); ) {
            // The padded, sorted set is what gets cached, so a cache hit returns the same rows a
            // fresh query would.
            redis.setex(key, TIMEOUT_5_MINUTES, query.json());
        }
        return query.setOk();
    }

    @Description(value = "各类型的看板内容数量")
    public DataSet getPieData1(IHandle handle, DataRow headIn) {
        String key = MemoryBuffer.buildObjectKey(SvrKanbanStatis.class,
                String.join(".", "getPieData1", handle.getCorpNo()), 10);
        DataSet dataSet = new DataSet();
        String json = null;
        try (Jedis redis = JedisFactory.getJedis(); ) {
            json = redis.get(key);
        }
        if (!Utils.isEmpty(json)) {
            dataSet.setJson(json);
            if (dataSet.size() > 0) {
                return dataSet.setOk();
            }
        }

        MysqlQuery query = new MysqlQuery(handle);
        // Counts content headers with status 生效中 per type_. The in filter keeps only types the
        // enum defines.
        query.add("select type_,count(*) as value_ from %s", "s_advert_content_h");
        query.addWhere()
                .eq("corp_no_", handle.getCorpNo())
                .in("type_", List.of(AdvertContentHEntity.AdvertContentType.values()))
                .eq("status_", AdvertContentHEntity.AdvertContentStatus.生效中)
                .build();
        query.add("group by type_");
        query.openReadonly();

        // The map is keyed by the ordinal as a string and passed to Lang.get. The loop below reads
        // the result with the same ordinal string.
        LinkedHashMap<String, String> advertContentTypeMap = new LinkedHashMap<>();
        for (AdvertContentHEntity.AdvertContentType item : AdvertContentHEntity.AdvertContentType.values()) {
            advertContentTypeMap.put(String.valueOf(item.ordinal()), item.name());
        }
        Map<String, String> advertMap = Lang.get(AdvertContentHEntity.AdvertContentType.class, advertContentTypeMap);
        // 补齐缺少的内容类型，并写入类型名称
        for (AdvertContentHEntity.AdvertContentType item : AdvertContentHEntity.AdvertContentType.values()) {
            if (query.locate("type_", item.ordinal())) {
                query.setValue("name_", advertMap.get(String.valueOf(item.ordinal())));
            } else {
                query.append()
                        .setValue("name_", advertMap.get(String.valueOf(item.ordinal())))
                        .setValue("type_", item.ordinal())
                        .setValue("value_", 0);
            }
        }
        try (Jedis redis = JedisFactory.getJedis(); ) {
            redis.setex(key, TIMEOUT_5_MINUTES, query.json());
        }
        return query.setOk();
    }

    /**
     * Counts the corporation's devices with status 使用中 and caches the number as plain text for
     * five minutes.
     */
    private int getDeivceNum(IHandle handle) {
        String key = MemoryBuffer.buildObjectKey(SvrKanbanStatis.class,
                String.join(".", "getDeivceNum", handle.getCorpNo()), 10);
        try (Jedis redis = JedisFactory.getJedis(); ) {
            String num = redis.get(key);
            // Empty or non-numeric cached text falls through to the query instead of failing in
            // Integer.valueOf. A cached "0" is numeric and is served, unlike the empty-set rule
            // used by the dataset methods.
            if (!Utils.isEmpty(num) && Utils.isNumeric(num)) {
                return Integer.valueOf(num);
            }
        }

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select count(*) as num_ from %s", "s_advert_device");
        query.addWhere()
                .eq("corp_no_", handle.getCorpNo())
                .eq("status_", UsedEnum.使用中)
                .build();
        query.openReadonly();
        // count(*) returns one row even when nothing matches, so zero devices gives 0 here.
        int num = query.getInt("num_");
        try (Jedis redis = JedisFactory.getJedis(); ) {
            redis.setex(key, TIMEOUT_5_MINUTES, String.valueOf(num));
        }
        return num;
    }

    /**
     * Uses the same pattern to count content headers with status 生效中. Its own key lets it expire
     * independently of the device count.
     */
    private int getContentNum(IHandle handle) {
        String key = MemoryBuffer.buildObjectKey(SvrKanbanStatis.class,
                String.join(".", "getContentNum", handle.getCorpNo()), 10);
        try (Jedis redis = JedisFactory.getJedis(); ) {
            String num = redis.get(key);
            if (!Utils.isEmpty(num) && Utils.isNumeric(num)) {
                return Integer.valueOf(num);
            }
        }

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select count(*) as num_ from %s", "s_advert_content_h");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("status_", AdvertContentHEntity.AdvertContentStatus.生效中).build();
        query.openReadonly();
        int num = query.getInt("num_");
        try (Jedis redis = JedisFactory.getJedis(); ) {
            redis.setex(key, TIMEOUT_5_MINUTES, String.valueOf(num));
        }
        return num;
    }

    /**
     * Standalone entry point that only hands this class to ServiceSign.buildSourceCode. The
     * service methods never call it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrKanbanStatis.class);
    }
}
