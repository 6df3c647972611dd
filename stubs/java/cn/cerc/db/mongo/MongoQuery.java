package cn.cerc.db.mongo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataRowState;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQueryException;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.mysql.MysqlServer;

/**
 * Documents of a collection, kept as JSON in the MariaDB table {@code s_mongo_document} (MongoDB is not
 * served here). The command is written as SQL: {@code select f1,f2 from <collection> where a='x' and b=1};
 * the where part takes "field = value" conditions joined with "and". Appended records are inserted as
 * new documents, edited ones are written back, deleted ones removed.
 */
public class MongoQuery extends DataSet {
    public static final String TABLE = "s_mongo_document";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern SELECT = Pattern.compile(
            "(?is)^\\s*select\\s+(.+?)\\s+from\\s+([`\\w.]+)(?:\\s+where\\s+(.+?))?\\s*$");
    private static final Pattern CONDITION = Pattern.compile("(?is)^\\s*`?([\\w.]+)`?\\s*=\\s*('((?:[^']|'')*)'|[-\\d.]+)\\s*$");

    private final IHandle handle;
    private final SqlText sql = new SqlText();
    private String collection;

    public MongoQuery(IHandle handle) {
        this.handle = handle;
    }

    public MongoQuery add(String format, Object... args) {
        sql.add(format, args);
        return this;
    }

    public SqlText sql() {
        return sql;
    }

    public String collection() {
        return collection;
    }

    public MongoQuery open() {
        Matcher m = SELECT.matcher(sql.text().trim());
        if (!m.matches())
            throw new SqlQueryException("not a select of a collection: " + sql.text(), null);
        String[] fields = m.group(1).trim().equals("*") ? new String[0] : m.group(1).split(",");
        collection = m.group(2).replace("`", "");
        Map<String, Object> filter = new LinkedHashMap<>();
        if (m.group(3) != null) {
            for (String part : m.group(3).split("(?i)\\s+and\\s+")) {
                Matcher c = CONDITION.matcher(part);
                if (!c.matches())
                    throw new SqlQueryException("condition not supported: " + part, null);
                filter.put(c.group(1), c.group(3) != null ? c.group(3).replace("''", "'") : Double.valueOf(c.group(2)));
            }
        }
        clear();
        Connection conn = MysqlServer.get(handle).getConnection();
        // This stub loads every document of the collection from a MariaDB table and checks the
        // conditions here in Java through matches, unlike a MongoDB find, which filters on the
        // server, so a large collection is read whole on each open.
        try (PreparedStatement ps = conn.prepareStatement("select UID_,data_ from " + TABLE
                + " where collection_=? order by UID_")) {
            ps.setString(1, collection);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> doc = MAPPER.readValue(rs.getString("data_"),
                            new TypeReference<LinkedHashMap<String, Object>>() {
                            });
                    if (!matches(doc, filter))
                        continue;
                    append();
                    DataRow row = current();
                    if (fields.length == 0)
                        doc.forEach(row::setValue);
                    else
                        for (String field : fields)
                            row.setValue(field.trim(), doc.get(field.trim()));
                    // Here _id is the MariaDB row number UID_, a long, whereas MongoDB by default
                    // gives each document an ObjectId as its _id.
                    row.setValue("_id", rs.getLong("UID_"));
                    row.setState(DataRowState.None);
                }
            }
        } catch (SQLException | JsonProcessingException e) {
            throw new SqlQueryException(e.getMessage(), e);
        }
        first();
        return this;
    }

    private static boolean matches(Map<String, Object> doc, Map<String, Object> filter) {
        for (Map.Entry<String, Object> item : filter.entrySet()) {
            Object value = doc.get(item.getKey());
            if (item.getValue() instanceof Double d) {
                if (DataRow.valueAs(value, Double.class) == null || DataRow.valueAs(value, Double.class).doubleValue() != d)
                    return false;
            } else if (!DataRow.valueAs(value, String.class).equals(String.valueOf(item.getValue()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void postRow(DataRow row) {
        if (row.state() == DataRowState.None)
            return;
        super.postRow(row);
        if (!isStorage() || isReadonly())
            return;
        Map<String, Object> doc = new LinkedHashMap<>();
        row.items().forEach((k, v) -> {
            if (!"_id".equals(k))
                doc.put(k, v instanceof cn.cerc.db.core.Datetime ? v.toString() : v);
        });
        Connection conn = MysqlServer.get(handle).getConnection();
        try {
            String json = MAPPER.writeValueAsString(doc);
            if (row.hasValue("_id")) {
                try (PreparedStatement ps = conn.prepareStatement("update " + TABLE + " set data_=? where UID_=?")) {
                    ps.setString(1, json);
                    ps.setLong(2, row.getLong("_id"));
                    ps.executeUpdate();
                }
            } else {
                try (PreparedStatement ps = conn.prepareStatement(
                        "insert into " + TABLE + " (collection_,data_) values (?,?)", Statement.RETURN_GENERATED_KEYS)) {
                    ps.setString(1, collection);
                    ps.setString(2, json);
                    ps.executeUpdate();
                    try (ResultSet keys = ps.getGeneratedKeys()) {
                        if (keys.next()) {
                            row.setValue("_id", keys.getLong(1));
                            row.setState(DataRowState.None);
                        }
                    }
                }
            }
        } catch (SQLException | JsonProcessingException e) {
            throw new SqlQueryException(e.getMessage(), e);
        }
    }

    @Override
    protected void deleteRow(DataRow row) {
        if (!isStorage() || isReadonly() || !row.hasValue("_id"))
            return;
        try (PreparedStatement ps = MysqlServer.get(handle).getConnection()
                .prepareStatement("delete from " + TABLE + " where UID_=?")) {
            ps.setLong(1, row.getLong("_id"));
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new SqlQueryException(e.getMessage(), e);
        }
    }

    /** The collections named by the documents kept (for tools). */
    public static List<String> collections(IHandle handle) {
        List<String> result = new ArrayList<>();
        try (Statement st = MysqlServer.get(handle).getConnection().createStatement();
                ResultSet rs = st.executeQuery("select distinct collection_ from " + TABLE)) {
            while (rs.next())
                result.add(rs.getString(1));
        } catch (SQLException e) {
            throw new SqlQueryException(e.getMessage(), e);
        }
        return result;
    }
}
