package cn.cerc.db.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * One record: values by field code, in the order the fields were first set. A record in a
 * {@link DataSet} shares its field list and carries a state (see {@link DataRowState}).
 * Values are kept as given, except enums (kept as their ordinal), java.util.Date and java.time values
 * (kept as {@link Datetime} or {@link FastDate}).
 */
public class DataRow {
    static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, Object> items = new LinkedHashMap<>();
    private final FieldDefs fields;
    private final DataSet dataSet;
    private DataRowState state = DataRowState.None;
    /** The values as they were before the record was edited (for the SQL write-back). */
    private Map<String, Object> delta;
    private boolean readonly;

    public DataRow() {
        this.fields = new FieldDefs();
        this.dataSet = null;
    }

    public DataRow(FieldDefs fields) {
        this.fields = fields;
        this.dataSet = null;
    }

    public DataRow(DataSet dataSet) {
        this.dataSet = dataSet;
        this.fields = dataSet.fields();
    }

    /** A record of the given pairs: of("Code_", "A01", "Name_", "x", ...). */
    public static DataRow of(Object... pairs) {
        if (pairs.length % 2 != 0)
            throw new IllegalArgumentException("DataRow.of needs pairs of field and value");
        DataRow row = new DataRow();
        for (int i = 0; i < pairs.length; i += 2)
            row.setValue(String.valueOf(pairs[i]), pairs[i + 1]);
        return row;
    }

    // ---------- values

    /** Brings a value into the form kept in records. */
    public static Object normalize(Object value) {
        if (value == null)
            return null;
        if (value instanceof Enum<?> e)
            return e.ordinal();
        if (value instanceof java.sql.Date d)
            return new FastDate(d.toLocalDate());
        if (value instanceof java.sql.Time t)
            return t.toString();
        if (value instanceof Date d)
            return new Datetime(d);
        if (value instanceof LocalDateTime d)
            return new Datetime(d);
        if (value instanceof LocalDate d)
            return new FastDate(d);
        if (value instanceof LocalTime t)
            return t.toString();
        if (value instanceof Variant v)
            return normalize(v.getValue());
        if (value instanceof StringBuilder || value instanceof Character)
            return value.toString();
        return value;
    }

    public static String asString(Object value) {
        if (value == null)
            return "";
        if (value instanceof String s)
            return s;
        if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
            BigDecimal number = value instanceof BigDecimal b ? b : new BigDecimal(value.toString());
            if (number.signum() == 0)
                return "0";
            return number.stripTrailingZeros().toPlainString();
        }
        if (value instanceof Enum<?> e)
            return String.valueOf(e.ordinal());
        return value.toString();
    }

    public static double asDouble(Object value) {
        if (value == null)
            return 0;
        if (value instanceof Number n)
            return n.doubleValue();
        if (value instanceof Boolean b)
            return b ? 1 : 0;
        if (value instanceof Enum<?> e)
            return e.ordinal();
        String text = value.toString().trim();
        if (text.isEmpty())
            return 0;
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean asBoolean(Object value) {
        if (value == null)
            return false;
        if (value instanceof Boolean b)
            return b;
        if (value instanceof Number n)
            return n.doubleValue() != 0;
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text) || "on".equalsIgnoreCase(text);
    }

    public static Datetime asDatetime(Object value) {
        if (value instanceof Datetime d)
            return d instanceof FastDate ? new Datetime(d) : d;
        value = normalize(value);
        if (value instanceof Datetime d)
            return d;
        return new Datetime(value == null ? "" : value.toString());
    }

    public static FastDate asFastDate(Object value) {
        if (value instanceof FastDate d)
            return d;
        value = normalize(value);
        if (value instanceof Datetime d)
            return d.toFastDate();
        return new FastDate(value == null ? "" : value.toString());
    }

    /** A value converted to the given type (String, numbers, boolean, dates, enums, BigDecimal). */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T> T valueAs(Object value, Class<T> type) {
        if (type == Object.class)
            return (T) value;
        if (value == null && type.isPrimitive())
            value = type == boolean.class ? Boolean.FALSE : 0;
        if (value == null)
            return null;
        if (type == String.class)
            return (T) asString(value);
        if (type == Integer.class || type == int.class)
            return (T) Integer.valueOf((int) Math.round(asDouble(value)));
        if (type == Long.class || type == long.class)
            return (T) Long.valueOf(Math.round(asDouble(value)));
        if (type == Double.class || type == double.class)
            return (T) Double.valueOf(asDouble(value));
        if (type == Float.class || type == float.class)
            return (T) Float.valueOf((float) asDouble(value));
        if (type == Short.class || type == short.class)
            return (T) Short.valueOf((short) asDouble(value));
        if (type == Boolean.class || type == boolean.class)
            return (T) Boolean.valueOf(asBoolean(value));
        if (type == BigDecimal.class)
            return (T) (value instanceof BigDecimal ? value : new BigDecimal(asString(value).isEmpty() ? "0" : asString(value)));
        if (type == FastDate.class)
            return (T) asFastDate(value);
        if (type == Datetime.class)
            return (T) asDatetime(value);
        if (type == Date.class)
            return (T) asDatetime(value).asBaseDate();
        if (type == LocalDate.class)
            return (T) asFastDate(value).asLocalDate();
        if (type == LocalDateTime.class)
            return (T) asDatetime(value).asLocalDateTime();
        if (type.isEnum())
            return (T) asEnum(value, (Class<Enum>) type);
        if (type.isInstance(value))
            return (T) value;
        throw new IllegalArgumentException("can not convert " + value.getClass().getName() + " to " + type.getName());
    }

    @SuppressWarnings({ "rawtypes" })
    static <T extends Enum> T asEnum(Object value, Class<T> clazz) {
        if (value == null)
            return null;
        if (clazz.isInstance(value))
            return clazz.cast(value);
        T[] items = clazz.getEnumConstants();
        if (value instanceof Number n) {
            int index = n.intValue();
            return index >= 0 && index < items.length ? items[index] : null;
        }
        String text = value.toString().trim();
        if (text.isEmpty())
            return null;
        for (T item : items)
            if (item.name().equals(text))
                return item;
        try {
            int index = (int) Double.parseDouble(text);
            return index >= 0 && index < items.length ? items[index] : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public DataRow setValue(String field, Object value) {
        if (readonly)
            throw new UnsupportedOperationException("the record is readonly");
        if (field == null || field.isEmpty())
            throw new IllegalArgumentException("field is empty");
        Object data = normalize(value);
        if (dataSet != null && state == DataRowState.None)
            setState(DataRowState.Update);
        if (state == DataRowState.Update && delta != null && !delta.containsKey(field))
            delta.put(field, items.get(field));
        if (!fields.exists(field))
            fields.add(field);
        items.put(field, data);
        return this;
    }

    /** Puts a loaded value: no state change, no readonly check. */
    void load(String field, Object value) {
        if (!fields.exists(field))
            fields.add(field);
        items.put(field, normalize(value));
    }

    public Object getValue(String field) {
        return items.get(field);
    }

    public String getString(String field) {
        return asString(items.get(field));
    }

    public int getInt(String field) {
        Object value = items.get(field);
        if (value instanceof Number n)
            return n.intValue();
        return (int) asDouble(value);
    }

    public long getLong(String field) {
        Object value = items.get(field);
        if (value instanceof Number n)
            return n.longValue();
        return (long) asDouble(value);
    }

    public double getDouble(String field) {
        return asDouble(items.get(field));
    }

    /** The value rounded as {@link Utils#roundTo(double, int)} does (-2: two decimals). */
    public double getDouble(String field, int scale) {
        return Utils.roundTo(getDouble(field), scale);
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = items.get(field);
        if (value instanceof BigDecimal b)
            return b;
        if (value == null || "".equals(value))
            return BigDecimal.ZERO;
        if (value instanceof Number n)
            return new BigDecimal(n.toString());
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    public boolean getBoolean(String field) {
        return asBoolean(items.get(field));
    }

    public Datetime getDatetime(String field) {
        return asDatetime(items.get(field));
    }

    public FastDate getFastDate(String field) {
        return asFastDate(items.get(field));
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public <T extends Enum<T>> T getEnum(String field, Class<T> clazz) {
        return (T) asEnum(items.get(field), (Class) clazz);
    }

    /** True when the field has a value that is not null nor an empty text. */
    public boolean hasValue(String field) {
        Object value = items.get(field);
        return value != null && !"".equals(value);
    }

    /** True when the field is set (even to null or ""). */
    public boolean exists(String field) {
        return items.containsKey(field);
    }

    /** The field as text, through its {@link FieldMeta#onGetText} when one is set. */
    public String getText(String field) {
        if (fields.exists(field))
            return fields.get(field).getText(this);
        return getString(field);
    }

    public DataCell bind(String field) {
        return new DataCell(this, field);
    }

    public DataRow remove(String field) {
        items.remove(field);
        if (dataSet == null)
            fields.remove(field);
        return this;
    }

    public int size() {
        return items.size();
    }

    public FieldDefs fields() {
        return fields;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    /** The values, by field (live). */
    public Map<String, Object> items() {
        return items;
    }

    public void clear() {
        items.clear();
        if (dataSet == null)
            fields.clear();
    }

    public boolean isReadonly() {
        return readonly;
    }

    public DataRow setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    // ---------- state (used by DataSet and SqlQuery)

    public DataRowState state() {
        return state;
    }

    public DataRow setState(DataRowState state) {
        this.state = state;
        if (state == DataRowState.Update)
            delta = new LinkedHashMap<>();
        else if (state == DataRowState.None)
            delta = null;
        return this;
    }

    /** The values the edited fields had before the edit (field → old value). */
    public Map<String, Object> delta() {
        return delta == null ? Collections.emptyMap() : delta;
    }

    /** The value a field had when the record was loaded (before an edit). */
    public Object getOldValue(String field) {
        if (delta != null && delta.containsKey(field))
            return delta.get(field);
        return items.get(field);
    }

    // ---------- copies

    public DataRow copyValues(DataRow source) {
        if (source != null)
            source.items.forEach(this::setValue);
        return this;
    }

    /** Copies the given fields; a field written "target=source" copies between different names. */
    /** The values of the entity's fields, as {@link #loadFromEntity(Object)}. */
    public DataRow copyValues(EntityImpl source) {
        return loadFromEntity(source);
    }

    public DataRow copyValues(DataRow source, String... fields) {
        if (source == null)
            return this;
        if (fields == null || fields.length == 0)
            return copyValues(source);
        for (String field : fields) {
            int pos = field.indexOf('=');
            if (pos > 0)
                setValue(field.substring(0, pos).trim(), source.getValue(field.substring(pos + 1).trim()));
            else
                setValue(field, source.getValue(field));
        }
        return this;
    }

    public DataRow copyValues(DataRow source, FieldDefs defs) {
        if (source == null)
            return this;
        for (FieldMeta meta : defs)
            setValue(meta.code(), source.getValue(meta.code()));
        return this;
    }

    public DataSet toDataSet() {
        DataSet result = new DataSet();
        result.append();
        result.current().copyValues(this);
        result.first();
        return result;
    }

    // ---------- entities

    /** The fields of an entity class that carry data (not static, not transient, not of the framework). */
    public static List<Field> entityFields(Class<?> clazz) {
        List<Class<?>> classes = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            if (c.getName().startsWith("cn.cerc."))
                break;
            classes.add(0, c);
        }
        List<Field> result = new ArrayList<>();
        for (Class<?> c : classes) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic())
                    continue;
                if (field.isAnnotationPresent(jakarta.persistence.Transient.class))
                    continue;
                field.setAccessible(true);
                result.add(field);
            }
        }
        return result;
    }

    public DataRow loadFromEntity(Object entity) {
        if (entity == null)
            return this;
        for (Field field : entityFields(entity.getClass())) {
            try {
                setValue(field.getName(), field.get(entity));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return this;
    }

    public <T> T asEntity(Class<T> clazz) {
        try {
            var constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            T entity = constructor.newInstance();
            saveToEntity(entity);
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Writes the values of the fields the entity has into it. */
    public void saveToEntity(Object entity) {
        for (Field field : entityFields(entity.getClass())) {
            if (!items.containsKey(field.getName()))
                continue;
            try {
                field.set(entity, valueAs(items.get(field.getName()), field.getType()));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // ---------- json

    /** A value as written to JSON: dates as text, the rest as is. */
    static Object jsonValue(Object value) {
        if (value instanceof Datetime d)
            return d.toString();
        if (value instanceof Enum<?> e)
            return e.ordinal();
        if (value instanceof Number || value instanceof Boolean || value instanceof String || value == null)
            return value;
        return value.toString();
    }

    Map<String, Object> jsonItems() {
        Map<String, Object> map = new LinkedHashMap<>();
        items.forEach((k, v) -> map.put(k, jsonValue(v)));
        return map;
    }

    public String json() {
        try {
            return MAPPER.writeValueAsString(jsonItems());
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public DataRow setJson(String json) {
        clear();
        if (json == null || json.isBlank())
            return this;
        try {
            Map<String, Object> map = MAPPER.readValue(json, new TypeReference<LinkedHashMap<String, Object>>() {
            });
            map.forEach(this::setValue);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return this;
    }

    @Override
    public String toString() {
        return json();
    }
}
