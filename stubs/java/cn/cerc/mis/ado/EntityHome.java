package cn.cerc.mis.ado;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Consumer;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.EntityImpl;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Shared work of {@link EntityOne} and {@link EntityMany}: opens {@code select * from <table>} filtered by the
 * corp (when {@code @EntityKey(corpNo=true)}) and by the key values or a where clause, and saves entities back
 * through the same query.
 */
abstract class EntityHome<T extends EntityImpl> implements EntityHomeImpl, IHandle {
    protected final IHandle handle;
    protected final Class<T> clazz;
    protected final EntityMeta meta;
    protected final MysqlQuery query;
    protected String[] keyValues = new String[0];

    protected EntityHome(IHandle handle, Class<T> clazz) {
        this.handle = handle;
        this.clazz = clazz;
        this.meta = EntityMeta.get(clazz);
        this.query = new MysqlQuery(handle);
    }

    /** The holder is a handle too: that of its caller. */
    @Override
    public ISession getSession() {
        return handle.getSession();
    }

    @Override
    public void setSession(ISession session) {
        throw new UnsupportedOperationException("the session of an entity holder is that of its handle");
    }

    protected void openByKeys(String... values) {
        if (values.length > meta.valueKeyFields().size())
            throw new IllegalArgumentException(String.format("%s: %d key values given, the key has %s",
                    clazz.getName(), values.length, meta.valueKeyFields()));
        this.keyValues = values;
        query.add("select * from %s", meta.table());
        List<String> keys = meta.valueKeyFields();
        String corpField = meta.corpField();
        if (corpField != null || (values.length > 0 && keys.size() > 0)) {
            SqlWhere where = query.addWhere();
            if (corpField != null)
                where.eq(corpField, handle.getCorpNo());
            for (int i = 0; i < values.length && i < keys.size(); i++)
                where.eq(keys.get(i), values[i]);
            where.build();
        }
        query.open();
    }

    protected void openByWhere(Consumer<SqlWhere> action) {
        query.add("select * from %s", meta.table());
        SqlWhere where = query.addWhere();
        String corpField = meta.corpField();
        if (corpField != null) {
            where.eq(corpField, handle.getCorpNo());
            // the caller's conditions in their own group, so an "or" among them stays within the corp
            action.accept(where.AND());
        } else {
            action.accept(where);
        }
        where.build();
        query.open();
    }

    protected void openBySql(SqlText sqlText) {
        query.add(sqlText);
        query.open();
    }

    protected void openEmpty() {
        query.add("select * from %s where 1=0", meta.table());
        query.open();
    }

    protected T newEntity() {
        T entity = meta.newEntity();
        meta.fillKeys(handle, entity, keyValues);
        if (entity instanceof CustomEntity custom)
            custom.setEntityHome(this);
        return entity;
    }

    protected T readEntity(DataRow row) {
        T entity = meta.asEntity(row);
        if (entity instanceof CustomEntity custom)
            custom.setEntityHome(this);
        return entity;
    }

    /** Inserts the entity as a new row (the corp filled in first), then copies generated values back. */
    protected void insertRow(T entity) {
        String corpField = meta.corpField();
        if (corpField != null && meta.getValue(entity, corpField) == null)
            meta.setValue(entity, corpField, handle.getCorpNo());
        if (entity instanceof CustomEntity custom) {
            custom.setEntityHome(this);
            custom.onInsertPost(handle);
        }
        query.append();
        meta.writeRow(entity, query.current(), true);
        query.post();
        copyBack(entity, query.current());
    }

    /**
     * Updates the row at recNo (from 1) with the entity's values, the version raised by one. An entity other
     * than the one read from the row (built by the caller) leaves the row's value where it holds null.
     */
    protected void updateRow(int recNo, T entity, boolean loaded) {
        if (entity instanceof CustomEntity custom)
            custom.onUpdatePost(handle);
        query.setRecNo(recNo);
        Field version = meta.versionField();
        if (version != null) {
            Object value = meta.getValue(entity, version.getName());
            if (value == null)
                value = query.current().getValue(version.getName());
            int next = value instanceof Number n ? n.intValue() + 1 : 1;
            meta.setValue(entity, version.getName(), next);
        }
        query.edit();
        meta.writeRow(entity, query.current(), false, loaded);
        query.post();
        copyBack(entity, query.current());
    }

    protected void deleteRow(int recNo) {
        query.setRecNo(recNo);
        query.delete();
    }

    private void copyBack(T entity, DataRow row) {
        Field id = meta.idField();
        if (id != null && row.exists(id.getName()) && meta.getValue(entity, id.getName()) == null)
            meta.setValue(entity, id.getName(), row.getValue(id.getName()));
    }

    /** Whether two entities stand for the same row: same id (a null id matches none), else same key values. */
    protected boolean sameRow(Object a, Object b) {
        if (a == b)
            return true;
        Field id = meta.idField();
        if (id != null) {
            Object x = meta.getValue(a, id.getName());
            Object y = meta.getValue(b, id.getName());
            return x != null && y != null && x.toString().equals(y.toString());
        }
        if (meta.keyFields().isEmpty())
            return false;
        for (String key : meta.keyFields()) {
            Object x = meta.getValue(a, key);
            Object y = meta.getValue(b, key);
            if (x == null ? y != null : !x.toString().equals(String.valueOf(y)))
                return false;
        }
        return true;
    }

}
