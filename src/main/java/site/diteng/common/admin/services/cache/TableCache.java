package site.diteng.common.admin.services.cache;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.persistence.Table;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.SimpleSession;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * 按一个代码字段读取一张系统表的记录，并在内存中保留一小段时间（不分帐套：用户代码与帐套代码全局唯一）
 */
class TableCache {
    private static final long EXPIRES = 60_000;
    private final String table;
    private final String keyField;
    private final Map<String, Item> items = new ConcurrentHashMap<>();

    private record Item(DataRow row, long time) {
    }

    TableCache(Class<?> entityClass, String keyField) {
        Table annotation = entityClass.getAnnotation(Table.class);
        this.table = annotation != null && !Utils.isEmpty(annotation.name()) ? annotation.name()
                : entityClass.getSimpleName();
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
        items.put(code, new Item(row, now));
        return Optional.ofNullable(row);
    }

    private DataRow load(String code) {
        SimpleSession session = new SimpleSession();
        try {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            query.add("select * from %s", table);
            query.addWhere().eq(keyField, code).build();
            query.openReadonly();
            return query.eof() ? null : query.current();
        } finally {
            session.close();
        }
    }

}
