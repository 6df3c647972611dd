package cn.cerc.mis.ado;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import cn.cerc.db.core.EntityImpl;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Read-only look-ups of entities.
 */
public class EntityQuery {

    /** A cache of look-ups by key values for the handle's corp. */
    public static <T extends EntityImpl> BatchCache<T> findBatch(IHandle handle, Class<T> clazz) {
        return new BatchCache<>(handle, clazz);
    }

    /** A cache of look-ups for the corp of the query's handle. */
    public static <T extends EntityImpl> BatchCache<T> findBatch(SqlQuery query, Class<T> clazz) {
        return new BatchCache<>(query.handle(), clazz);
    }

    public static <T extends EntityImpl> Optional<T> findOne(IHandle handle, Class<T> clazz, String... values) {
        EntityOne<T> one = EntityOne.open(handle, clazz, values);
        return Optional.ofNullable(one.get());
    }

    public static <T extends EntityImpl> Optional<T> findOne(IHandle handle, Class<T> clazz,
            Consumer<SqlWhere> action) {
        return Optional.ofNullable(EntityOne.open(handle, clazz, action).get());
    }

    /** The entities found by leading key values, in the order read. */
    public static <T extends EntityImpl> Set<T> findMany(IHandle handle, Class<T> clazz, String... values) {
        return new LinkedHashSet<>(EntityMany.open(handle, clazz, values).stream().toList());
    }

    /** The entities found by the where clause, in the order read. */
    public static <T extends EntityImpl> Set<T> findMany(IHandle handle, Class<T> clazz,
            Consumer<SqlWhere> action) {
        return new LinkedHashSet<>(EntityMany.open(handle, clazz, action).stream().toList());
    }

    public static <T extends EntityImpl> MysqlQuery findDataSet(IHandle handle, Class<T> clazz,
            Consumer<SqlWhere> action) {
        return EntityMany.open(handle, clazz, action).dataSet();
    }

    public static <T extends EntityImpl> MysqlQuery findDataSet(IHandle handle, Class<T> clazz, String... values) {
        return EntityMany.open(handle, clazz, values).dataSet();
    }

}
