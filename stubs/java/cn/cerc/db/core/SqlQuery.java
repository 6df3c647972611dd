package cn.cerc.db.core;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.cerc.db.mysql.MysqlServer;

/**
 * A record set loaded by an SQL select over the connection of the handle's session, that writes its
 * changes back to the table named after the first FROM: {@link #post()} inserts an appended record or
 * updates an edited one, {@link #delete()} deletes; with {@link #setBatchSave(boolean)} the writes wait
 * for {@link #save()}. Records are found again by UID_ when the table has that column, else by the
 * table's primary key, else by all the loaded values. Only fields that are columns of the table are
 * written; null values are left to the column defaults on insert. SQL errors come as
 * {@link SqlQueryException}.
 */
public class SqlQuery extends DataSet {
    private static final Map<String, TableInfo> TABLES = new ConcurrentHashMap<>();

    private final IHandle handle;
    private SqlText sql = new SqlText();
    private boolean active;
    private boolean batchSave;
    private String table;
    private final List<DataRow> deleted = new ArrayList<>();

    public SqlQuery(IHandle handle) {
        this.handle = handle;
    }

    public IHandle handle() {
        return handle;
    }

    public SqlQuery add(String format, Object... args) {
        sql.add(format, args);
        return this;
    }

    /** Adds the text of another SQL text, and its maximum when it has one. */
    public SqlQuery add(SqlText text) {
        sql.add(text.text());
        if (text.maximum() > -1)
            sql.setMaximum(text.maximum());
        return this;
    }

    public SqlWhere addWhere() {
        return sql.addWhere();
    }

    public SqlWhere addWhere(DataRow dataRow) {
        return sql.addWhere(dataRow);
    }

    public SqlText sql() {
        return sql;
    }

    public SqlQuery setSql(SqlText sql) {
        this.sql = sql;
        return this;
    }

    public String sqlText() {
        return sql.text();
    }

    public SqlQuery setMaximum(int maximum) {
        sql.setMaximum(maximum);
        return this;
    }

    @Override
    public SqlQuery setReadonly(boolean readonly) {
        super.setReadonly(readonly);
        return this;
    }

    @Override
    public SqlQuery disableStorage() {
        super.disableStorage();
        return this;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isBatchSave() {
        return batchSave;
    }

    public SqlQuery setBatchSave(boolean batchSave) {
        this.batchSave = batchSave;
        return this;
    }

    /** The table written to: the one after the first FROM of the SQL, unless set. */
    public String table() {
        if (table == null)
            table = findTable(sql.text());
        return table;
    }

    public SqlQuery setTable(String table) {
        this.table = table;
        return this;
    }

    protected Connection connection() {
        return MysqlServer.get(handle).getConnection();
    }

    // ---------- reading

    /** Runs the select and loads its rows (the records before are dropped). */
    public SqlQuery open() {
        setReadonly(false);
        load(sql.getCommand(), true);
        return this;
    }

    /** As {@link #open()}, but nothing is written back. */
    public SqlQuery openReadonly() {
        load(sql.getCommand(), true);
        setReadonly(true);
        return this;
    }

    /** Runs another select and appends its rows; gives the number of rows added. */
    public int attach(String sqlText) {
        int before = size();
        load(sqlText, false);
        return size() - before;
    }

    private void load(String command, boolean reset) {
        if (command == null || command.isBlank())
            throw new SqlQueryException("the SQL text is empty", null);
        if (reset) {
            records().clear();
            fields().clear();
            deleted.clear();
        }
        try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery(command)) {
            ResultSetMetaData meta = rs.getMetaData();
            int count = meta.getColumnCount();
            String[] names = new String[count];
            for (int i = 1; i <= count; i++) {
                names[i - 1] = meta.getColumnLabel(i);
                fields().add(names[i - 1]);
            }
            // a join's later UID_ does not replace the first table's, by which a save finds the record
            int uid = java.util.Arrays.asList(names).indexOf("UID_");
            while (rs.next()) {
                DataRow row = new DataRow(this);
                for (int i = 1; i <= count; i++)
                    if (i - 1 == uid || !"UID_".equals(names[i - 1]))
                        row.load(names[i - 1], readValue(rs.getObject(i)));
                records().add(row);
            }
        } catch (SQLException e) {
            throw new SqlQueryException(e.getMessage() + ", sql: " + command, e);
        }
        active = true;
        first();
    }

    static Object readValue(Object value) {
        if (value instanceof BigDecimal b)
            return b.doubleValue();
        if (value instanceof java.math.BigInteger b)
            return b.longValue();
        return value;
    }

    // ---------- writing

    @Override
    protected void postRow(DataRow row) {
        if (row.state() == DataRowState.None)
            return;
        if (isReadonly() || !isStorage()) {
            super.postRow(row);
            return;
        }
        if (getOnBeforePost() != null)
            getOnBeforePost().accept(row);
        if (batchSave)
            return;
        writeRow(row);
        row.setState(DataRowState.None);
    }

    @Override
    protected void deleteRow(DataRow row) {
        if (isReadonly() || !isStorage() || row.state() == DataRowState.Insert)
            return;
        if (batchSave)
            deleted.add(row);
        else
            removeRow(row);
    }

    /** Writes every pending change: deletes, inserts and updates. */
    public void save() {
        if (isReadonly() || !isStorage())
            return;
        for (DataRow row : deleted)
            removeRow(row);
        deleted.clear();
        for (DataRow row : records()) {
            if (row.state() == DataRowState.None)
                continue;
            if (getOnBeforePost() != null)
                getOnBeforePost().accept(row);
            writeRow(row);
            row.setState(DataRowState.None);
        }
    }

    @Override
    public void clear() {
        super.clear();
        sql.clear();
        sql.setMaximum(-1);
        deleted.clear();
        table = null;
        active = false;
    }

    private void writeRow(DataRow row) {
        if (row.state() == DataRowState.Insert)
            insertRow(row);
        else if (row.state() == DataRowState.Update)
            updateRow(row);
    }

    private TableInfo tableInfo() {
        String name = table();
        if (name == null)
            throw new SqlQueryException("no table found in the SQL: " + sql.text(), null);
        Connection conn = connection();
        try {
            String key = conn.getCatalog() + "." + name;
            TableInfo info = TABLES.get(key);
            if (info == null) {
                info = TableInfo.read(conn, name);
                TABLES.put(key, info);
            }
            return info;
        } catch (SQLException e) {
            throw new SqlQueryException(e.getMessage() + ", table: " + name, e);
        }
    }

    private void insertRow(DataRow row) {
        TableInfo info = tableInfo();
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> item : row.items().entrySet()) {
            String column = info.column(item.getKey());
            if (column == null)
                continue;
            Object value = info.value(column, item.getValue(), true);
            if (value == null)
                continue;
            if (column.equalsIgnoreCase(info.autoIncrement) && DataRow.asDouble(value) == 0)
                continue;
            values.put(column, value);
        }
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String column : values.keySet()) {
            cols.append(cols.length() > 0 ? "," : "").append('`').append(column).append('`');
            marks.append(marks.length() > 0 ? "," : "").append('?');
        }
        String command = values.isEmpty() ? String.format("insert into `%s` () values ()", info.name)
                : String.format("insert into `%s` (%s) values (%s)", info.name, cols, marks);
        try (PreparedStatement ps = connection().prepareStatement(command, Statement.RETURN_GENERATED_KEYS)) {
            bind(ps, 1, values.values());
            ps.executeUpdate();
            if (info.autoIncrement != null) {
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    if (keys.next()) {
                        String field = row.exists(info.autoIncrement) ? info.autoIncrement
                                : fieldOf(row, info.autoIncrement);
                        row.load(field, keys.getLong(1));
                    }
                }
            }
        } catch (SQLException e) {
            throw new SqlQueryException(e.getMessage() + ", sql: " + command, e);
        }
    }

    private static String fieldOf(DataRow row, String column) {
        for (String field : row.items().keySet())
            if (field.equalsIgnoreCase(column))
                return field;
        return column;
    }

    private void updateRow(DataRow row) {
        TableInfo info = tableInfo();
        Map<String, Object> values = new LinkedHashMap<>();
        for (String field : row.delta().keySet()) {
            String column = info.column(field);
            if (column == null)
                continue;
            Object value = row.getValue(field);
            if (DataSet.same(value, row.delta().get(field)) && (value == null) == (row.delta().get(field) == null))
                continue;
            values.put(column, info.value(column, value, false));
        }
        if (values.isEmpty())
            return;
        StringBuilder sets = new StringBuilder();
        for (String column : values.keySet())
            sets.append(sets.length() > 0 ? "," : "").append('`').append(column).append("`=?");
        List<Object> params = new ArrayList<>(values.values());
        String where = whereOf(info, row, params);
        String command = String.format("update `%s` set %s where %s", info.name, sets, where);
        execute(command, params, true);
    }

    private void removeRow(DataRow row) {
        TableInfo info = tableInfo();
        List<Object> params = new ArrayList<>();
        String where = whereOf(info, row, params);
        execute(String.format("delete from `%s` where %s", info.name, where), params, true);
    }

    /** The condition that finds the record as loaded: by UID_, else the primary key, else all columns. */
    private String whereOf(TableInfo info, DataRow row, List<Object> params) {
        List<String> keys = new ArrayList<>();
        String uid = info.column("UID_");
        if (uid != null && row.getOldValue(fieldOf(row, uid)) != null) {
            keys.add(uid);
        } else if (!info.primaryKeys.isEmpty()
                && info.primaryKeys.stream().allMatch(k -> row.getOldValue(fieldOf(row, k)) != null)) {
            keys.addAll(info.primaryKeys);
        } else {
            for (String field : row.items().keySet()) {
                String column = info.column(field);
                if (column != null)
                    keys.add(column);
            }
        }
        if (keys.isEmpty())
            throw new SqlQueryException("no key to find the record in " + info.name, null);
        StringBuilder sb = new StringBuilder();
        for (String column : keys) {
            Object value = row.getOldValue(fieldOf(row, column));
            sb.append(sb.length() > 0 ? " and " : "").append('`').append(column).append('`');
            if (value == null) {
                sb.append(" is null");
            } else {
                sb.append("=?");
                params.add(value);
            }
        }
        return sb.toString();
    }

    private void execute(String command, List<Object> params, boolean oneRow) {
        try (PreparedStatement ps = connection().prepareStatement(command)) {
            bind(ps, 1, params);
            int count = ps.executeUpdate();
            if (oneRow && count == 0)
                throw new SqlQueryException("the record was not found (changed by another user?): " + command, null);
        } catch (SQLException e) {
            throw new SqlQueryException(e.getMessage() + ", sql: " + command, e);
        }
    }

    /** Binds values to a statement's parameters, converting dates and enums. */
    public static void bind(PreparedStatement ps, int start, Iterable<Object> values) throws SQLException {
        int index = start;
        for (Object value : values)
            ps.setObject(index++, sqlValue(value));
    }

    public static Object sqlValue(Object value) {
        Object data = DataRow.normalize(value);
        if (data instanceof FastDate d)
            return d.isEmpty() ? null : java.sql.Date.valueOf(d.asLocalDate());
        if (data instanceof Datetime d)
            return d.isEmpty() ? null : Timestamp.valueOf(d.asLocalDateTime());
        return data;
    }

    /** The table after the first FROM that is not inside parentheses; null when none. */
    static String findTable(String text) {
        if (text == null)
            return null;
        String lower = text.toLowerCase();
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if (c == '\'')
                quoted = !quoted;
            if (quoted)
                continue;
            if (c == '(')
                depth++;
            else if (c == ')')
                depth--;
            else if (depth == 0 && lower.startsWith("from", i) && (i == 0 || !Character.isLetterOrDigit(lower.charAt(i - 1)) && lower.charAt(i - 1) != '_')
                    && i + 4 < lower.length() && Character.isWhitespace(lower.charAt(i + 4))) {
                String rest = text.substring(i + 4).trim();
                int end = 0;
                while (end < rest.length() && (Character.isLetterOrDigit(rest.charAt(end)) || "_.`".indexOf(rest.charAt(end)) >= 0))
                    end++;
                String name = rest.substring(0, end).replace("`", "");
                int dot = name.lastIndexOf('.');
                return name.isEmpty() ? null : (dot >= 0 ? name.substring(dot + 1) : name);
            }
        }
        return null;
    }

    /** The columns, primary key and auto-increment column of a table. */
    static class TableInfo {
        String name;
        final Map<String, String> columns = new LinkedHashMap<>();
        final List<String> primaryKeys = new ArrayList<>();
        String autoIncrement;

        final Map<String, Integer> types = new LinkedHashMap<>();

        String column(String field) {
            return field == null ? null : columns.get(field.toLowerCase());
        }

        /** An empty text written to a date or number column goes as null (number: 0 on update). */
        Object value(String column, Object value, boolean insert) {
            if (!"".equals(value))
                return value;
            Integer type = types.get(column.toLowerCase());
            if (type == null)
                return value;
            switch (type) {
            case java.sql.Types.DATE, java.sql.Types.TIME, java.sql.Types.TIMESTAMP:
                return null;
            case java.sql.Types.INTEGER, java.sql.Types.BIGINT, java.sql.Types.SMALLINT, java.sql.Types.TINYINT,
                    java.sql.Types.DECIMAL, java.sql.Types.NUMERIC, java.sql.Types.DOUBLE, java.sql.Types.FLOAT,
                    java.sql.Types.REAL, java.sql.Types.BIT, java.sql.Types.BOOLEAN:
                return insert ? null : 0;
            default:
                return value;
            }
        }

        static TableInfo read(Connection conn, String table) throws SQLException {
            TableInfo info = new TableInfo();
            info.name = table;
            try (Statement st = conn.createStatement();
                    ResultSet rs = st.executeQuery("select * from `" + table + "` where 1=2")) {
                ResultSetMetaData meta = rs.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    String column = meta.getColumnName(i);
                    info.columns.put(column.toLowerCase(), column);
                    info.types.put(column.toLowerCase(), meta.getColumnType(i));
                    if (meta.isAutoIncrement(i))
                        info.autoIncrement = column;
                }
            }
            DatabaseMetaData dmd = conn.getMetaData();
            try (ResultSet rs = dmd.getPrimaryKeys(conn.getCatalog(), null, table)) {
                while (rs.next())
                    info.primaryKeys.add(rs.getString("COLUMN_NAME"));
            }
            return info;
        }
    }
}
