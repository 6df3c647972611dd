package cn.cerc.db.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import jakarta.persistence.Table;

/**
 * The conditions of a where clause, built fluently; values are quoted as SQL literals. Conditions are
 * joined with "and", or with "or" after {@link #or()}; {@link #AND()} opens a group in parentheses that
 * is joined to this one with "and". {@link #build()} appends "where ..." to the SQL text.
 */
public class SqlWhere {

    public enum LinkOptionEnum {
        /** %value% */
        All,
        /** %value */
        Left,
        /** value% */
        Right;
    }

    private final SqlWhere parent;
    private final SqlText sqlText;
    private final List<Object> items = new ArrayList<>();
    private final List<Boolean> links = new ArrayList<>();
    private boolean nextOr;
    private DataRow dataRow;
    private boolean built;

    public SqlWhere() {
        this(new SqlText());
    }

    public SqlWhere(SqlText sqlText) {
        this.parent = null;
        this.sqlText = sqlText;
    }

    private SqlWhere(SqlWhere parent) {
        this.parent = parent;
        this.sqlText = parent.sqlText;
        this.dataRow = parent.dataRow;
    }

    /** The name of an entity's table: its {@code @Table(name)}, else the class's simple name. */
    public static String tableName(Class<?> clazz) {
        // an entity that extends another one keeps its table (as the entity layer reads it)
        for (Class<?> item = clazz; item != null && item != Object.class; item = item.getSuperclass()) {
            Table table = item.getAnnotation(Table.class);
            if (table != null && !table.name().isEmpty())
                return table.name();
        }
        return clazz.getSimpleName();
    }

    private static EntityKey entityKey(Class<?> clazz) {
        for (Class<?> item = clazz; item != null && item != Object.class; item = item.getSuperclass()) {
            EntityKey key = item.getAnnotation(EntityKey.class);
            if (key != null)
                return key;
        }
        return null;
    }

    /** A where over "select * from" the entity's table. */
    public static SqlWhere create(Class<?> clazz) {
        SqlText sql = new SqlText(clazz);
        sql.add("select * from %s", tableName(clazz));
        return new SqlWhere(sql);
    }

    /** As {@link #create(Class)}, limited to the handle's corp when the entity's key holds a corp number. */
    public static SqlWhere create(IHandle handle, Class<?> clazz) {
        SqlWhere where = create(clazz);
        EntityKey key = entityKey(clazz);
        if (key != null && key.corpNo() && key.fields().length > 0)
            where.eq(key.fields()[0], handle.getCorpNo());
        return where;
    }

    public static SqlWhere create(IHandle handle, Class<?> clazz, String... values) {
        SqlWhere where = create(clazz);
        EntityKey key = entityKey(clazz);
        if (key != null) {
            int offset = 0;
            if (key.corpNo() && key.fields().length > 0) {
                where.eq(key.fields()[0], handle.getCorpNo());
                offset = 1;
            }
            for (int i = 0; i < values.length && i + offset < key.fields().length; i++)
                where.eq(key.fields()[i + offset], values[i]);
        }
        return where;
    }

    // ---------- literals

    /** A value as an SQL literal: texts quoted and escaped, numbers as they are, true/false as 1/0. */
    public static String quote(Object value) {
        Object data = DataRow.normalize(value);
        if (data == null)
            return "null";
        if (data instanceof Boolean b)
            return b ? "1" : "0";
        if (data instanceof BigDecimal b)
            return b.toPlainString();
        if (data instanceof Double || data instanceof Float)
            return DataRow.asString(data);
        if (data instanceof Number n)
            return n.toString();
        return "'" + Utils.safeString(data.toString()) + "'";
    }

    private static boolean isBlank(Object value) {
        Object data = DataRow.normalize(value);
        return data == null || "".equals(data) || data instanceof Datetime d && d.isEmpty();
    }

    private SqlWhere put(String condition) {
        links.add(nextOr);
        items.add(condition);
        nextOr = false;
        return this;
    }

    // ---------- conditions

    public SqlWhere eq(String field, Object value) {
        if (value == null)
            return put(field + " is null");
        return put(field + "=" + quote(value));
    }

    /**
     * field = the value of the same field in the data row set by {@link #setDataRow(DataRow)}, looked up
     * without the table alias ("h.TBNo_" takes the row's TBNo_); no condition when the row holds no value for
     * it (the search forms' optional filters).
     */
    public SqlWhere eq(String field) {
        if (dataRow == null)
            throw new IllegalStateException("SqlWhere.eq(field) needs setDataRow");
        String name = field.substring(field.lastIndexOf('.') + 1);
        if (!dataRow.hasValue(name))
            return this;
        return eq(field, dataRow.getValue(name));
    }

    public SqlWhere neq(String field, Object value) {
        if (value == null)
            return put(field + " is not null");
        return put(field + "<>" + quote(value));
    }

    public SqlWhere gt(String field, Object value) {
        return put(field + ">" + quote(value));
    }

    public SqlWhere gte(String field, Object value) {
        return put(field + ">=" + quote(value));
    }

    public SqlWhere lt(String field, Object value) {
        return put(field + "<" + quote(value));
    }

    public SqlWhere lte(String field, Object value) {
        return put(field + "<=" + quote(value));
    }

    /**
     * field like value%: the values starting with it, as the callers mean it (an account code and its
     * sub-accounts, the BA lines); a trailing * stands for the same (BU* is like 'BU%').
     */
    public SqlWhere like(String field, String value) {
        if (value != null && value.endsWith("*"))
            value = value.substring(0, value.length() - 1);
        return like(field, value, LinkOptionEnum.Right);
    }

    public SqlWhere like(String field, String value, LinkOptionEnum option) {
        String text = value == null ? "" : value;
        text = switch (option) {
        case All -> "%" + text + "%";
        case Left -> "%" + text;
        case Right -> text + "%";
        };
        return put(field + " like " + quote(text));
    }

    /** field between from and to; no condition when neither bound has a value (a caller that gives no range). */
    public SqlWhere between(String field, Object from, Object to) {
        if (isBlank(from) && isBlank(to))
            return this;
        return put(field + " between " + quote(from) + " and " + quote(to));
    }

    /** field in (...); an empty collection matches nothing. */
    public SqlWhere in(String field, Collection<?> values) {
        if (values == null || values.isEmpty())
            return put("1=2");
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            if (sb.length() > 0)
                sb.append(",");
            sb.append(quote(value));
        }
        return put(field + " in (" + sb + ")");
    }

    /** field in (...) of a comma-separated list of values, each bare or as a quoted literal ('a','b' or "a","b"). */
    public SqlWhere in(String field, String values) {
        return in(field, values == null || values.isEmpty() ? List.of() : Arrays.stream(values.split(","))
                .map(v -> v.length() > 1 && (v.startsWith("\"") && v.endsWith("\"") || v.startsWith("'") && v.endsWith("'"))
                        ? v.substring(1, v.length() - 1) : v).toList());
    }

    public SqlWhere in(String field, Object[] values) {
        return in(field, values == null ? List.of() : Arrays.asList(values));
    }

    /** (f1,f2) in ((v1,v2),...): each value an Object[], a List or a DataRow holding the fields. */
    public SqlWhere inGroup(List<String> fields, Collection<?> values) {
        if (values == null || values.isEmpty())
            return put("1=2");
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            List<Object> parts = new ArrayList<>();
            if (value instanceof Object[] array)
                parts.addAll(Arrays.asList(array));
            else if (value instanceof Collection<?> list)
                parts.addAll(list);
            else if (value instanceof DataRow row)
                fields.forEach(f -> parts.add(row.getValue(f)));
            else
                parts.add(value);
            if (sb.length() > 0)
                sb.append(",");
            sb.append("(");
            for (int i = 0; i < parts.size(); i++)
                sb.append(i > 0 ? "," : "").append(quote(parts.get(i)));
            sb.append(")");
        }
        return put("(" + String.join(",", fields) + ") in (" + sb + ")");
    }

    public SqlWhere isNull(String field, boolean isNull) {
        return put(field + (isNull ? " is null" : " is not null"));
    }

    /** A condition written as SQL, as it is. */
    public SqlWhere add(String condition) {
        return put(condition);
    }

    /** The next condition is joined with "or". */
    public SqlWhere or() {
        nextOr = true;
        return this;
    }

    /** A group in parentheses, joined to this one with "and"; its conditions are added to it. */
    public SqlWhere AND() {
        SqlWhere child = new SqlWhere(this);
        links.add(nextOr);
        items.add(child);
        nextOr = false;
        return child;
    }

    public SqlWhere setDataRow(DataRow dataRow) {
        this.dataRow = dataRow;
        return this;
    }

    public DataRow dataRow() {
        return dataRow;
    }

    public int size() {
        return items.size();
    }

    public SqlWhere clear() {
        items.clear();
        links.clear();
        nextOr = false;
        return this;
    }

    public SqlText sqlText() {
        return sqlText;
    }

    /** Appends "where" and the conditions (when there are any) to the SQL text, once, and gives the text. */
    public SqlText build() {
        if (parent != null)
            return parent.build();
        if (!built) {
            built = true;
            String text = toString();
            if (!text.isEmpty())
                sqlText.add("where " + text);
        }
        return sqlText;
    }

    /** The conditions, without "where". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            String text;
            if (item instanceof SqlWhere child) {
                text = child.toString();
                if (text.isEmpty())
                    continue;
                if (child.size() > 1)
                    text = "(" + text + ")";
            } else {
                text = item.toString();
            }
            if (sb.length() > 0)
                sb.append(links.get(i) ? " or " : " and ");
            sb.append(text);
        }
        return sb.toString();
    }
}
