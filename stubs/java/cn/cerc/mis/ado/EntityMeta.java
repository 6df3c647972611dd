package cn.cerc.mis.ado;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.persistence.Version;

/**
 * How an entity class maps to its table: the table of {@code @Table(name)} (looked up along the class's
 * parents, so an index class that extends the entity shares its table), one column per instance field named
 * like the field, the key fields of {@code @EntityKey} (the nearest one; with {@code corpNo=true} the first
 * key field holds the corp and is filled from the handle).
 */
public final class EntityMeta {
    private static final Map<Class<?>, EntityMeta> items = new ConcurrentHashMap<>();
    private final Class<?> clazz;
    private final String table;
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private final List<String> keyFields;
    private final boolean corpNo;
    private Field idField;
    private Field versionField;

    private EntityMeta(Class<?> clazz) {
        this.clazz = clazz;
        String tableName = null;
        Table table = null;
        EntityKey entityKey = null;
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> item = clazz; item != null && item != Object.class
                && item != CustomEntity.class; item = item.getSuperclass()) {
            chain.add(item);
            Table t = item.getAnnotation(Table.class);
            if (table == null && t != null)
                table = t;
            if (tableName == null && t != null && !t.name().isEmpty())
                tableName = t.name();
            if (entityKey == null)
                entityKey = item.getAnnotation(EntityKey.class);
        }
        this.table = tableName != null ? tableName : clazz.getSimpleName();
        Collections.reverse(chain);
        for (Class<?> item : chain) {
            for (Field field : item.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
                        || field.isAnnotationPresent(Transient.class))
                    continue;
                field.setAccessible(true);
                fields.put(field.getName(), field);
                if (field.isAnnotationPresent(Id.class))
                    idField = field;
                if (field.isAnnotationPresent(Version.class))
                    versionField = field;
            }
        }
        List<String> keys = new ArrayList<>();
        boolean corp = false;
        if (entityKey != null) {
            Collections.addAll(keys, entityKey.fields());
            corp = entityKey.corpNo();
        } else if (table != null) {
            // no @EntityKey: the first unique index other than the primary key, the corp first when it leads
            for (Index index : table.indexes()) {
                if (!index.unique() || "PRIMARY".equalsIgnoreCase(index.name()))
                    continue;
                for (String item : index.columnList().split(","))
                    keys.add(item.trim());
                corp = keys.size() > 0 && keys.get(0).replace("_", "").equalsIgnoreCase("corpno");
                break;
            }
        }
        this.keyFields = keys;
        this.corpNo = corp;
    }

    public static EntityMeta get(Class<?> clazz) {
        return items.computeIfAbsent(clazz, EntityMeta::new);
    }

    public String table() {
        return table;
    }

    public Map<String, Field> fields() {
        return fields;
    }

    public List<String> keyFields() {
        return keyFields;
    }

    public boolean corpNo() {
        return corpNo;
    }

    /** The corp field, or null when the entity is not filtered by corp. */
    public String corpField() {
        return corpNo && keyFields.size() > 0 ? keyFields.get(0) : null;
    }

    /** Key fields the caller gives values for (those after the corp field). */
    public List<String> valueKeyFields() {
        return corpNo && keyFields.size() > 0 ? keyFields.subList(1, keyFields.size()) : keyFields;
    }

    public Field idField() {
        return idField;
    }

    public Field versionField() {
        return versionField;
    }

    public boolean isGenerated(Field field) {
        return field.isAnnotationPresent(GeneratedValue.class);
    }

    @SuppressWarnings("unchecked")
    public <T> T newEntity() {
        try {
            Constructor<?> ctor = clazz.getDeclaredConstructor();
            ctor.setAccessible(true);
            return (T) ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** Fills the corp and the given key values of a new entity. */
    public void fillKeys(IHandle handle, Object entity, String[] values) {
        String corpField = corpField();
        if (corpField != null && handle != null)
            setValue(entity, corpField, handle.getCorpNo());
        List<String> keys = valueKeyFields();
        for (int i = 0; i < values.length && i < keys.size(); i++)
            setValue(entity, keys.get(i), values[i]);
    }

    public Object getValue(Object entity, String name) {
        Field field = fields.get(name);
        if (field == null)
            return null;
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public void setValue(Object entity, String name, Object value) {
        Field field = fields.get(name);
        if (field == null)
            return;
        try {
            Object data = convert(field.getType(), value);
            if (data == null && field.getType().isPrimitive())
                return;
            field.set(entity, data);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** Copies the row's values into the entity, field by field; absent fields stay as they are. */
    public <T> T readRow(DataRow row, T entity) {
        for (Field field : fields.values()) {
            String name = field.getName();
            if (!row.exists(name))
                continue;
            setValue(entity, name, row.getValue(name));
        }
        return entity;
    }

    public <T> T asEntity(DataRow row) {
        return readRow(row, newEntity());
    }

    /**
     * Writes the entity's values into the row (enums as their ordinal). On insert, null values are left out
     * (the {@code @Describe(def)} default or 0 for the version is put instead); on update every value but the
     * id is written (nulls too: the entity read from the row was changed to null).
     */
    public void writeRow(Object entity, DataRow row, boolean insert) {
        writeRow(entity, row, insert, true);
    }

    /** As {@link #writeRow(Object, DataRow, boolean)}; on update, nulls are written only when writeNulls. */
    public void writeRow(Object entity, DataRow row, boolean insert, boolean writeNulls) {
        for (Field field : fields.values()) {
            String name = field.getName();
            Object value = getValue(entity, name);
            if (!insert && field == idField)
                continue;
            if (value == null) {
                if (!insert) {
                    if (writeNulls && row.getValue(name) != null)
                        row.setValue(name, null);
                    continue;
                }
                if (isGenerated(field))
                    continue;
                Describe describe = field.getAnnotation(Describe.class);
                if (describe != null && !describe.def().isEmpty())
                    value = convert(field.getType(), describe.def());
                else if (field == versionField)
                    value = 0;
                else
                    continue;
            }
            if (value instanceof Enum<?> e)
                value = e.ordinal();
            row.setValue(name, value);
        }
    }

    /** Copies the entity's values into a fresh row. */
    public DataRow toRow(Object entity) {
        DataRow row = new DataRow();
        for (Field field : fields.values()) {
            Object value = getValue(entity, field.getName());
            if (value instanceof Enum<?> e)
                value = e.ordinal();
            row.setValue(field.getName(), value);
        }
        return row;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Object convert(Class<?> type, Object value) {
        if (value == null)
            return null;
        if (type.isInstance(value) && !(value instanceof Enum<?> && !type.isEnum()))
            return value;
        String text = value.toString();
        if (type == String.class)
            return text;
        if (type == Integer.class || type == int.class) {
            if (value instanceof Number n)
                return n.intValue();
            if (value instanceof Boolean b)
                return b ? 1 : 0;
            if (value instanceof Enum<?> e)
                return e.ordinal();
            return text.isBlank() ? (type == int.class ? 0 : null) : (int) Double.parseDouble(text.trim());
        }
        if (type == Long.class || type == long.class) {
            if (value instanceof Number n)
                return n.longValue();
            return text.isBlank() ? (type == long.class ? 0L : null) : (long) Double.parseDouble(text.trim());
        }
        if (type == Double.class || type == double.class) {
            if (value instanceof Number n)
                return n.doubleValue();
            return text.isBlank() ? (type == double.class ? 0d : null) : Double.parseDouble(text.trim());
        }
        if (type == Float.class || type == float.class) {
            if (value instanceof Number n)
                return n.floatValue();
            return text.isBlank() ? (type == float.class ? 0f : null) : Float.parseFloat(text.trim());
        }
        if (type == BigDecimal.class)
            return text.isBlank() ? null : new BigDecimal(text.trim());
        if (type == Boolean.class || type == boolean.class) {
            if (value instanceof Number n)
                return n.intValue() != 0;
            return "true".equalsIgnoreCase(text) || "1".equals(text);
        }
        if (type == Datetime.class) {
            if (value instanceof Datetime d)
                return d;
            if (value instanceof java.util.Date d)
                return new Datetime(new java.sql.Timestamp(d.getTime()).toString().substring(0, 19));
            if (value instanceof java.time.LocalDateTime d)
                return new Datetime(java.sql.Timestamp.valueOf(d).toString().substring(0, 19));
            return text.isBlank() ? null : new Datetime(text);
        }
        if (type == FastDate.class) {
            if (value instanceof Datetime d)
                return d.toFastDate();
            if (value instanceof java.util.Date d)
                return new FastDate(new java.sql.Date(d.getTime()).toString());
            if (value instanceof java.time.LocalDate d)
                return new FastDate(d.toString());
            return text.isBlank() ? null : new FastDate(text.length() > 10 ? text.substring(0, 10) : text);
        }
        if (type.isEnum()) {
            Object[] list = type.getEnumConstants();
            if (value instanceof Number n)
                return n.intValue() >= 0 && n.intValue() < list.length ? list[n.intValue()] : null;
            if (text.isBlank())
                return null;
            if (text.trim().matches("-?\\d+")) {
                int index = Integer.parseInt(text.trim());
                return index >= 0 && index < list.length ? list[index] : null;
            }
            return Enum.valueOf((Class<? extends Enum>) type, text);
        }
        return value;
    }

}
