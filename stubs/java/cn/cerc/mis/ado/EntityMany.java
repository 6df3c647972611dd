package cn.cerc.mis.ado;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import cn.cerc.db.core.EntityImpl;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * The rows of an entity's table found by leading key values, a where clause or a query text; the list
 * follows the query's records one to one.
 */
public class EntityMany<T extends EntityImpl> extends EntityHome<T> implements Iterable<T> {
    private final List<T> items = new ArrayList<>();

    /** An empty holder of the entity's table, to insert into. */
    public EntityMany(IHandle handle, Class<T> clazz) {
        super(handle, clazz);
        openEmpty();
    }

    private EntityMany(IHandle handle, Class<T> clazz, boolean opened) {
        super(handle, clazz);
    }

    public static <T extends EntityImpl> EntityMany<T> open(IHandle handle, Class<T> clazz, String... values) {
        EntityMany<T> result = new EntityMany<>(handle, clazz, true);
        result.openByKeys(values);
        result.load();
        return result;
    }

    public static <T extends EntityImpl> EntityMany<T> open(IHandle handle, Class<T> clazz,
            Consumer<SqlWhere> action) {
        EntityMany<T> result = new EntityMany<>(handle, clazz, true);
        result.openByWhere(action);
        result.load();
        return result;
    }

    public static <T extends EntityImpl> EntityMany<T> open(IHandle handle, Class<T> clazz, SqlText sqlText) {
        EntityMany<T> result = new EntityMany<>(handle, clazz, true);
        result.openBySql(sqlText);
        result.load();
        return result;
    }

    private void load() {
        items.clear();
        query.first();
        while (query.fetch())
            items.add(readEntity(query.current()));
        // the records stay open at the first, as after a plain open
        query.first();
    }

    /** The query the entities were read with (its records follow the entities). */
    public MysqlQuery dataSet() {
        return query;
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public boolean isPresent() {
        return !items.isEmpty();
    }

    public T get(int index) {
        return items.get(index);
    }

    public Stream<T> stream() {
        return items.stream();
    }

    @Override
    public Iterator<T> iterator() {
        // over a copy: the loop body may delete from this list (deleteIf) as it goes
        return new ArrayList<>(items).iterator();
    }

    @Override
    public void forEach(Consumer<? super T> action) {
        items.forEach(action);
    }

    /** The entities by the given key, in order. */
    public <K> LinkedHashMap<K, T> map(Function<T, K> key) {
        LinkedHashMap<K, T> result = new LinkedHashMap<>();
        for (T item : items)
            result.put(key.apply(item), item);
        return result;
    }

    public <X extends Throwable> EntityMany<T> isEmptyThrow(Supplier<? extends X> supplier) throws X {
        if (items.isEmpty())
            throw supplier.get();
        return this;
    }

    public <X extends Throwable> EntityMany<T> isPresentThrow(Supplier<? extends X> supplier) throws X {
        if (!items.isEmpty())
            throw supplier.get();
        return this;
    }

    /** A new entity with the corp and the key values filled; {@link #post} saves it. */
    @Override
    public T newEntity() {
        return super.newEntity();
    }

    /** Inserts a new entity filled by the action. */
    public T insert(Consumer<T> action) {
        T item = newEntity();
        action.accept(item);
        insertRow(item);
        items.add(item);
        return item;
    }

    /** Inserts the given entities. */
    public EntityMany<T> insert(List<T> list) {
        for (T item : list) {
            insertRow(item);
            items.add(item);
        }
        return this;
    }

    /** Saves the entity: an update of its row when it is one of the list, an insert otherwise. */
    public EntityMany<T> post(T item) {
        int index = indexOf(item);
        if (index >= 0) {
            updateRow(index + 1, item, items.get(index) == item);
            items.set(index, item);
        } else {
            insertRow(item);
            items.add(item);
        }
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void post(CustomEntity item) {
        post((T) item);
    }

    /** Changes and saves every entity. */
    public EntityMany<T> updateAll(Consumer<T> action) {
        for (int i = 0; i < items.size(); i++) {
            T item = items.get(i);
            action.accept(item);
            updateRow(i + 1, item, true);
        }
        return this;
    }

    public int deleteAll() {
        int count = items.size();
        for (int i = items.size(); i > 0; i--)
            deleteRow(i);
        items.clear();
        return count;
    }

    /** Deletes the rows of the given entities (matched by id, or by key values). */
    public int deleteAll(List<T> list) {
        return deleteIf(item -> list.stream().anyMatch(other -> sameRow(item, other)));
    }

    public int deleteIf(Predicate<T> predicate) {
        int count = 0;
        for (int i = items.size() - 1; i >= 0; i--) {
            if (predicate.test(items.get(i))) {
                deleteRow(i + 1);
                items.remove(i);
                count++;
            }
        }
        return count;
    }

    /** Position (from 1) of the entity in the list, 0 when absent. */
    public int findRecNo(T item) {
        return indexOf(item) + 1;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int findRecNo(CustomEntity item) {
        return findRecNo((T) item);
    }

    private int indexOf(Object item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item)
                return i;
        }
        for (int i = 0; i < items.size(); i++) {
            if (sameRow(items.get(i), item))
                return i;
        }
        return -1;
    }

}
