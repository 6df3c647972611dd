/*
 * Caches rows of a system table by one code field in a ConcurrentHashMap, each entry valid for one
 * minute from its load. get serves a fresh entry from memory; otherwise it runs the query in a
 * session of its own and stores the result, a miss included. Entries are never removed, only
 * replaced on the next load.
 */
package site.diteng.common.admin.services.cache;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.SimpleSession;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * 按一个代码栏位读取系统表的记录，并在内存中保留一分钟（不分帐套：用户代码与帐套代码全局唯一）
 */
class TableCache {
    /**
     * In milliseconds: a row loaded at time t is served until t + 59999 and reloaded by the first
     * get after that.
     */
    private static final long EXPIRES = 60_000;
    private final String select;
    private final String keyField;
    private final Map<String, Item> items = new ConcurrentHashMap<>();

    private record Item(DataRow row, long time) {
    }

    /**
     * @param select   不含条件的查询语句
     * @param keyField 代码栏位
     */
    TableCache(String select, String keyField) {
        this.select = select;
        this.keyField = keyField;
    }

    Optional<DataRow> get(String code) {
        if (Utils.isEmpty(code))
            return Optional.empty();
        long now = System.currentTimeMillis();
        Item item = items.get(code);
        if (item != null && now - item.time() < EXPIRES)
            return Optional.ofNullable(item.row());
        DataRow row = load(code);
        // A missing row is stored as null too, so an unknown code reaches the database at most
        // once a minute; two threads missing together may both load, and the later put wins.
        items.put(code, new Item(row, now));
        return Optional.ofNullable(row);
    }

    private DataRow load(String code) {
        // The lookup uses its own session, closed in finally, and does not depend on the caller's
        // handle or account.
        SimpleSession session = new SimpleSession();
        try {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            query.add(select);
            query.addWhere().eq(keyField, code).build();
            query.openReadonly();
            return query.eof() ? null : query.current();
        } finally {
            session.close();
        }
    }

}
