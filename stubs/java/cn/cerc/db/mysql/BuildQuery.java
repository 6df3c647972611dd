package cn.cerc.db.mysql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;

/**
 * Builds a select: the text given with {@link #add(String, Object...)}, then "where" and the
 * conditions given with the by-methods (joined with "and"), then the order text.
 */
public class BuildQuery {
    private final IHandle handle;
    private final SqlText sql = new SqlText();
    private final List<String> params = new ArrayList<>();
    private String orderText;
    private int maximum = -1;
    private MysqlQuery dataSet;

    public BuildQuery(IHandle handle) {
        this.handle = handle;
    }

    public BuildQuery add(String format, Object... args) {
        sql.add(format, args);
        return this;
    }

    /**
     * field = value; a text value holding % is matched with like, a trailing * as a prefix (BD* is like 'BD%');
     * an empty text (a search field left blank) adds nothing.
     */
    public BuildQuery byField(String field, Object value) {
        if (value instanceof String text && text.isEmpty())
            return this;
        if (value instanceof String text && text.endsWith("*"))
            params.add(field + " like " + SqlWhere.quote(text.substring(0, text.length() - 1) + "%"));
        else if (value instanceof String text && text.contains("%"))
            params.add(field + " like " + SqlWhere.quote(text));
        else
            params.add(field + "=" + SqlWhere.quote(value));
        return this;
    }

    /** A condition written as SQL, as it is, in brackets (it may join its parts by or). */
    public BuildQuery byParam(String condition) {
        if (condition != null && !condition.isBlank())
            params.add("(" + condition + ")");
        return this;
    }

    public BuildQuery byBetween(String field, Object from, Object to) {
        params.add(field + " between " + SqlWhere.quote(from) + " and " + SqlWhere.quote(to));
        return this;
    }

    /** Any of the fields contains the value; an empty value adds nothing. */
    public BuildQuery byLink(String[] fields, String value) {
        if (value == null || value.isEmpty() || fields.length == 0)
            return this;
        // * stands for any text, as in byField (the AR summary asks for * to list every customer)
        String like = SqlWhere.quote("%" + value.replace("*", "%") + "%");
        StringBuilder sb = new StringBuilder();
        for (String field : fields)
            sb.append(sb.length() > 0 ? " or " : "").append(field).append(" like ").append(like);
        params.add("(" + sb + ")");
        return this;
    }

    public BuildQuery byLink(String field, String value) {
        return byLink(new String[] { field }, value);
    }

    /** field in (values). */
    public BuildQuery byRange(String field, String... values) {
        params.add(new SqlWhere().in(field, Arrays.asList(values)).toString());
        return this;
    }

    public BuildQuery setOrderText(String orderText) {
        this.orderText = orderText;
        return this;
    }

    /** As {@link #setOrderText(String)}. */
    public BuildQuery setOrder(String orderText) {
        return setOrderText(orderText);
    }

    public BuildQuery setMaximum(int maximum) {
        this.maximum = maximum;
        return this;
    }

    public String getCommandText() {
        StringBuilder sb = new StringBuilder(sql.text());
        if (!params.isEmpty())
            sb.append(" where ").append(String.join(" and ", params));
        if (orderText != null && !orderText.isBlank())
            sb.append(" ").append(orderText);
        return sb.toString();
    }

    private MysqlQuery build() {
        dataSet = new MysqlQuery(handle);
        dataSet.add(getCommandText());
        dataSet.setMaximum(maximum);
        return dataSet;
    }

    public MysqlQuery open() {
        return build().open();
    }

    public MysqlQuery openReadonly() {
        return build().openReadonly();
    }

    /** The query of the last open (an empty one before). */
    public MysqlQuery dataSet() {
        return dataSet != null ? dataSet : new MysqlQuery(handle);
    }

    public BuildQuery clear() {
        sql.clear();
        params.clear();
        orderText = null;
        return this;
    }
}
