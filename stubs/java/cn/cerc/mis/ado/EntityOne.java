package cn.cerc.mis.ado;

import java.util.function.Consumer;
import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.EntityImpl;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * One row of an entity's table, found by its key values (the {@code @EntityKey} fields after the corp), a
 * where clause or a query text.
 */
public class EntityOne<T extends EntityImpl> extends EntityHome<T> {
    private T entity;

    private EntityOne(IHandle handle, Class<T> clazz) {
        super(handle, clazz);
    }

    public static <T extends EntityImpl> EntityOne<T> open(IHandle handle, Class<T> clazz, String... values) {
        EntityOne<T> result = new EntityOne<>(handle, clazz);
        result.openByKeys(values);
        result.load();
        return result;
    }

    public static <T extends EntityImpl> EntityOne<T> open(IHandle handle, Class<T> clazz,
            Consumer<SqlWhere> action) {
        EntityOne<T> result = new EntityOne<>(handle, clazz);
        result.openByWhere(action);
        result.load();
        return result;
    }

    /** The record of the corp whose key (besides the corp) has that number, e.g. its UID_. */
    public static <T extends EntityImpl> EntityOne<T> open(IHandle handle, Class<T> clazz, int value) {
        return open(handle, clazz, String.valueOf(value));
    }

    public static <T extends EntityImpl> EntityOne<T> open(IHandle handle, Class<T> clazz, SqlText sqlText) {
        EntityOne<T> result = new EntityOne<>(handle, clazz);
        result.openBySql(sqlText);
        result.load();
        return result;
    }

    private void load() {
        if (query.size() > 0) {
            query.first();
            entity = readEntity(query.current());
        }
    }

    public boolean isEmpty() {
        return entity == null;
    }

    public boolean isPresent() {
        return entity != null;
    }

    /** The entity, or null when no row was found. */
    public T get() {
        return entity;
    }

    /** The row read, as the callers copy and pass it on. */
    public DataRow current() {
        return query.size() > 0 ? query.current() : null;
    }

    /** The query the entity was read with. */
    public MysqlQuery dataSet() {
        return query;
    }

    public <X extends Throwable> EntityOne<T> isEmptyThrow(Supplier<? extends X> supplier) throws X {
        if (entity == null)
            throw supplier.get();
        return this;
    }

    public <X extends Throwable> EntityOne<T> isPresentThrow(Supplier<? extends X> supplier) throws X {
        if (entity != null)
            throw supplier.get();
        return this;
    }

    public <X extends Throwable> T getElseThrow(Supplier<? extends X> supplier) throws X {
        if (entity == null)
            throw supplier.get();
        return entity;
    }

    /** Changes and saves the row when there is one. */
    public EntityOne<T> update(Consumer<T> action) {
        if (entity != null) {
            action.accept(entity);
            updateRow(1, entity, true);
        }
        return this;
    }

    /** Inserts a row (keys and corp filled, then the action) when there is none; gives the entity either way. */
    public T orElseInsert(Consumer<T> action) {
        if (entity == null) {
            T item = newEntity();
            action.accept(item);
            insertRow(item);
            entity = item;
        }
        return entity;
    }

    /** Saves the given entity: an update when the row exists, an insert otherwise. */
    public EntityOne<T> post(T item) {
        if (entity != null && query.size() > 0) {
            updateRow(1, item, item == entity);
        } else {
            insertRow(item);
        }
        entity = item;
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void post(CustomEntity item) {
        post((T) item);
    }

    @Override
    public int findRecNo(CustomEntity item) {
        return entity != null && sameRow(entity, item) ? 1 : 0;
    }

    public EntityOne<T> delete() {
        if (entity != null && query.size() > 0) {
            deleteRow(1);
            entity = null;
        }
        return this;
    }

}
