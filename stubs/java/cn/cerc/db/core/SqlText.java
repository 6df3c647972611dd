package cn.cerc.db.core;

/**
 * The text of an SQL command, built line by line ({@link #add(String, Object...)} formats with
 * String.format when arguments are given), with an optional row limit.
 */
public class SqlText {
    private final StringBuilder text = new StringBuilder();
    private SqlServerType sqlServerType = SqlServerType.Mysql;
    private Class<?> entityClass;
    private int maximum = -1;

    public SqlText() {
    }

    public SqlText(SqlServerType sqlServerType) {
        this.sqlServerType = sqlServerType;
    }

    public SqlText(Class<?> entityClass) {
        this.entityClass = entityClass;
    }

    public SqlText(String format, Object... args) {
        add(format, args);
    }

    public SqlText add(String format, Object... args) {
        String line = args.length == 0 ? format : String.format(format, args);
        if (line == null || line.isEmpty())
            return this;
        if (text.length() > 0 && !Character.isWhitespace(text.charAt(text.length() - 1)))
            text.append(" ");
        text.append(line);
        return this;
    }

    public String text() {
        return text.toString();
    }

    public SqlText setText(String value) {
        text.setLength(0);
        if (value != null)
            text.append(value);
        return this;
    }

    public SqlText clear() {
        text.setLength(0);
        return this;
    }

    public SqlWhere addWhere() {
        return new SqlWhere(this);
    }

    public SqlWhere addWhere(DataRow dataRow) {
        return new SqlWhere(this).setDataRow(dataRow);
    }

    /** At most this many rows are read; -1 (the default) means no limit. */
    public SqlText setMaximum(int maximum) {
        this.maximum = maximum;
        return this;
    }

    public int maximum() {
        return maximum;
    }

    public int getMaximum() {
        return maximum;
    }

    public SqlServerType sqlServerType() {
        return sqlServerType;
    }

    public Class<?> entityClass() {
        return entityClass;
    }

    /** The command to run: the text, plus a limit when a maximum is set and the text has none. */
    public String getCommand() {
        String sql = text.toString().trim();
        if (maximum > -1 && sql.toLowerCase().startsWith("select") && !sql.toLowerCase().matches("(?s).*\\blimit\\s+\\d+(\\s*,\\s*\\d+)?\\s*$"))
            sql = sql + " limit " + maximum;
        return sql;
    }

    @Override
    public String toString() {
        return text();
    }
}
