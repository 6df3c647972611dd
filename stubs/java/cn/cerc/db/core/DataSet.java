package cn.cerc.db.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collector;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

/**
 * An in-memory record set: a head record, records sharing one field list, a cursor (recNo counts from
 * 1; 0 is before the first record), a state (1 ok, 0 not yet/failed, negative errors) and a message.
 * The getters and setters of values work on the current record.
 * <p>
 * JSON form ({@link #json()}, {@link #setJson(String)}):
 * {@code {"state":1,"message":"..","head":{..},"body":[{..},{..}]}}; setJson also reads a body written
 * as rows of values whose first row holds the field names, and a bare array of records.
 */
public class DataSet implements Iterable<DataRow> {
    private final List<DataRow> records = new ArrayList<>();
    private final FieldDefs fields = new FieldDefs();
    private DataRow head;
    private int recNo = 0;
    private int fetchNo = -1;
    private int state = 0;
    private String message;
    private boolean meta;
    private boolean readonly;
    private boolean storage = true;
    private Consumer<DataSet> onAppend;
    private Consumer<DataRow> onBeforePost;

    public DataSet() {
    }

    // ---------- records and cursor

    public DataRow head() {
        if (head == null)
            head = new DataRow();
        return head;
    }

    public FieldDefs fields() {
        return fields;
    }

    public List<DataRow> records() {
        return records;
    }

    public int size() {
        return records.size();
    }

    public int recNo() {
        return recNo;
    }

    public DataSet setRecNo(int recNo) {
        if (recNo < 0 || recNo > records.size() + 1)
            throw new IndexOutOfBoundsException("recNo " + recNo + " out of 0.." + (records.size() + 1));
        this.recNo = recNo;
        return this;
    }

    public DataRow current() {
        if (recNo < 1 || recNo > records.size())
            return null;
        return records.get(recNo - 1);
    }

    private DataRow currentOrEmpty() {
        DataRow row = current();
        return row != null ? row : new DataRow();
    }

    private DataRow currentElseThrow() {
        DataRow row = current();
        if (row == null)
            throw new IllegalStateException("no current record (recNo " + recNo + " of " + records.size() + ")");
        return row;
    }

    public boolean eof() {
        return records.isEmpty() || recNo > records.size();
    }

    public boolean bof() {
        return records.isEmpty() || recNo < 1;
    }

    public boolean first() {
        fetchNo = -1;
        recNo = records.isEmpty() ? 0 : 1;
        return !records.isEmpty();
    }

    public boolean last() {
        recNo = records.size();
        return !records.isEmpty();
    }

    public boolean next() {
        if (recNo <= records.size())
            recNo++;
        return recNo <= records.size();
    }

    public boolean prior() {
        if (recNo > 0)
            recNo--;
        return recNo > 0;
    }

    /**
     * Moves to the next record on each call, starting from the first: {@code while (ds.fetch()) ...}.
     * It keeps its own position (other moves inside the loop do not disturb it); after the last record
     * it gives false and stays on the last record (so eof() after the loop tells an empty set, as the
     * callers test it), and the next fetch starts from the first again.
     */
    public boolean fetch() {
        if (fetchNo + 1 < records.size()) {
            fetchNo++;
            recNo = fetchNo + 1;
            return true;
        }
        fetchNo = -1;
        recNo = records.size();
        return false;
    }

    @Override
    public Iterator<DataRow> iterator() {
        return new ArrayList<>(records).iterator();
    }

    // ---------- changes

    public DataSet onAppend(Consumer<DataSet> onAppend) {
        this.onAppend = onAppend;
        return this;
    }

    public DataSet onBeforePost(Consumer<DataRow> onBeforePost) {
        this.onBeforePost = onBeforePost;
        return this;
    }

    protected Consumer<DataRow> getOnBeforePost() {
        return onBeforePost;
    }

    public DataSet append() {
        DataRow row = new DataRow(this);
        row.setState(DataRowState.Insert);
        records.add(row);
        recNo = records.size();
        if (onAppend != null)
            onAppend.accept(this);
        return this;
    }

    /** Appends a record and gives it back. */
    public DataRow createDataRow() {
        append();
        return current();
    }

    public DataSet edit() {
        DataRow row = currentElseThrow();
        if (row.state() == DataRowState.None)
            row.setState(DataRowState.Update);
        return this;
    }

    /** Ends the change of the current record (a record set kept in a database writes it there). */
    public void post() {
        DataRow row = currentElseThrow();
        postRow(row);
    }

    protected void postRow(DataRow row) {
        if (row.state() == DataRowState.None)
            return;
        if (onBeforePost != null)
            onBeforePost.accept(row);
        row.setState(DataRowState.None);
    }

    public void delete() {
        DataRow row = currentElseThrow();
        deleteRow(row);
        int index = recNo - 1;
        records.remove(index);
        if (fetchNo >= index)
            fetchNo--;
        if (recNo > records.size())
            recNo = records.size();
    }

    /** Called before the current record is taken out of the set. */
    protected void deleteRow(DataRow row) {
    }

    public void clear() {
        records.clear();
        fields.clear();
        head = null;
        recNo = 0;
        fetchNo = -1;
    }

    // ---------- flags

    public int state() {
        return state;
    }

    public DataSet setState(int state) {
        this.state = state;
        return this;
    }

    public String message() {
        return message == null ? "" : message;
    }

    public DataSet setMessage(String message) {
        this.message = message;
        return this;
    }

    public DataSet setOk() {
        this.state = 1;
        return this;
    }

    public DataSet setError() {
        this.state = 0;
        return this;
    }

    public boolean isOk() {
        return state > 0;
    }

    public boolean isFail() {
        return state <= 0;
    }

    /** Gives this set back when it is ok, else throws its message. */
    public DataSet elseThrow() {
        if (isFail())
            throw new IllegalStateException(message());
        return this;
    }

    /** Gives this set back; when it failed, its message goes to the page's {@code setMessage(String)}. */
    public DataSet elseThrow(Object page) {
        if (isFail() && page != null) {
            try {
                page.getClass().getMethod("setMessage", String.class).invoke(page, message());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(message());
            }
        }
        return this;
    }

    public boolean isMeta() {
        return meta;
    }

    public DataSet setMeta(boolean meta) {
        this.meta = meta;
        return this;
    }

    public boolean isReadonly() {
        return readonly;
    }

    /** A readonly set writes nothing back to the database; its records can still change in memory. */
    public DataSet setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public boolean isStorage() {
        return storage;
    }

    /** Keeps the changes in memory only: post, delete and save write nothing to the database. */
    public DataSet disableStorage() {
        this.storage = false;
        return this;
    }

    public DataSet setStorage(boolean storage) {
        this.storage = storage;
        return this;
    }

    // ---------- values of the current record

    public DataSet setValue(String field, Object value) {
        currentElseThrow().setValue(field, value);
        return this;
    }

    public Object getValue(String field) {
        return currentOrEmpty().getValue(field);
    }

    public String getString(String field) {
        return currentOrEmpty().getString(field);
    }

    public int getInt(String field) {
        return currentOrEmpty().getInt(field);
    }

    public long getLong(String field) {
        return currentOrEmpty().getLong(field);
    }

    public double getDouble(String field) {
        return currentOrEmpty().getDouble(field);
    }

    public double getDouble(String field, int scale) {
        return currentOrEmpty().getDouble(field, scale);
    }

    public BigDecimal getBigDecimal(String field) {
        return currentOrEmpty().getBigDecimal(field);
    }

    public boolean getBoolean(String field) {
        return currentOrEmpty().getBoolean(field);
    }

    public Datetime getDatetime(String field) {
        return currentOrEmpty().getDatetime(field);
    }

    public FastDate getFastDate(String field) {
        return currentOrEmpty().getFastDate(field);
    }

    public <T extends Enum<T>> T getEnum(String field, Class<T> clazz) {
        return currentOrEmpty().getEnum(field, clazz);
    }

    public boolean hasValue(String field) {
        return currentOrEmpty().hasValue(field);
    }

    public String getText(String field) {
        return currentOrEmpty().getText(field);
    }

    // ---------- search, copy, sort

    /** Finds the first record whose fields (separated by ;) equal the values, and moves there. */
    public boolean locate(String fields, Object... values) {
        int index = find(fields, values);
        if (index < 0)
            return false;
        recNo = index + 1;
        return true;
    }

    /** The first record whose field equals the value, without moving; null when none. */
    public DataRow lookup(String fields, Object... values) {
        int index = find(fields, values);
        return index < 0 ? null : records.get(index);
    }

    private int find(String fields, Object[] values) {
        String[] names = fields.split(";");
        if (names.length != values.length)
            throw new IllegalArgumentException("locate: " + names.length + " fields, " + values.length + " values");
        for (int i = 0; i < records.size(); i++) {
            DataRow row = records.get(i);
            boolean match = true;
            for (int j = 0; j < names.length && match; j++)
                match = same(row.getValue(names[j].trim()), values[j]);
            if (match)
                return i;
        }
        return -1;
    }

    static boolean same(Object value, Object target) {
        Object a = DataRow.normalize(value);
        Object b = DataRow.normalize(target);
        if (a == null || b == null)
            return DataRow.asString(a).equals(DataRow.asString(b));
        if ((a instanceof Number || a instanceof Boolean) && (b instanceof Number || b instanceof Boolean))
            return DataRow.asDouble(a) == DataRow.asDouble(b);
        if (a instanceof Number && b instanceof String s && Utils.isNumeric(s))
            return DataRow.asDouble(a) == DataRow.asDouble(b);
        if (b instanceof Number && a instanceof String s && Utils.isNumeric(s))
            return DataRow.asDouble(a) == DataRow.asDouble(b);
        if (a instanceof Boolean || b instanceof Boolean)
            return DataRow.asBoolean(a) == DataRow.asBoolean(b);
        return DataRow.asString(a).equals(DataRow.asString(b));
    }

    /** Copies all values of the source into the current record. */
    public DataSet copyRecord(DataRow source) {
        currentElseThrow().copyValues(source);
        return this;
    }

    /** Copies the given fields ("target=source" copies between different names). */
    public DataSet copyRecord(DataRow source, String... fields) {
        currentElseThrow().copyValues(source, fields);
        return this;
    }

    /** Copies the named fields of an entity into the current record. */
    public DataSet copyRecord(EntityImpl source, String... fields) {
        return copyRecord(new DataRow().loadFromEntity(source), fields);
    }

    public DataSet copyRecord(DataRow source, FieldDefs defs) {
        currentElseThrow().copyValues(source, defs);
        return this;
    }

    /** Copies source field sourceFields[i] into target field targetFields[i]. */
    public DataSet copyRecord(DataRow source, String[] sourceFields, String[] targetFields) {
        DataRow row = currentElseThrow();
        for (int i = 0; i < sourceFields.length; i++)
            row.setValue(i < targetFields.length ? targetFields[i] : sourceFields[i], source.getValue(sourceFields[i]));
        return this;
    }

    /** Appends copies of the source's records. */
    public DataSet appendDataSet(DataSet source) {
        return appendDataSet(source, false);
    }

    /** Appends copies of the source's records; with withHead the source's head values are copied too. */
    public DataSet appendDataSet(DataSet source, boolean withHead) {
        if (source == null)
            return this;
        if (withHead && source.head != null)
            head().copyValues(source.head);
        for (DataRow row : new ArrayList<>(source.records)) {
            append();
            current().copyValues(row);
        }
        return this;
    }

    /** Sorts by the fields: each "Field" or "Field DESC"; one text may hold several, split by commas. */
    public DataSet setSort(String... fields) {
        List<String> items = new ArrayList<>();
        for (String field : fields)
            for (String part : field.split(","))
                if (!part.isBlank())
                    items.add(part.trim());
        Comparator<DataRow> comparator = null;
        for (String item : items) {
            String[] parts = item.split("\\s+");
            String field = parts[0];
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<DataRow> one = (a, b) -> compareValues(a.getValue(field), b.getValue(field));
            if (desc)
                one = one.reversed();
            comparator = comparator == null ? one : comparator.thenComparing(one);
        }
        if (comparator != null)
            records.sort(comparator);
        first();
        return this;
    }

    /** Sorts the records with the comparator (stable). */
    public DataSet setSort(Comparator<DataRow> comparator) {
        records.sort(comparator);
        first();
        return this;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    static int compareValues(Object a, Object b) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Comparable && a.getClass().isInstance(b))
            return ((Comparable) a).compareTo(b);
        return DataRow.asString(a).compareTo(DataRow.asString(b));
    }

    /** A map from the key field's text to the value field's text, over all records. */
    public LinkedHashMap<String, String> toMap(String keyField, String valueField) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (DataRow row : records)
            result.put(row.getString(keyField), row.getString(valueField));
        return result;
    }

    /** A collector that turns a stream into records: {@code .collect(DataSet.toDataSet((row, item) -> ...))}. */
    public static <T> Collector<T, ?, DataSet> toDataSet(BiConsumer<DataRow, T> loader) {
        return Collector.of(DataSet::new, (ds, item) -> {
            ds.append();
            loader.accept(ds.current(), item);
        }, (a, b) -> a.appendDataSet(b), ds -> {
            ds.first();
            return ds;
        });
    }

    // ---------- json

    public String json() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (state != 0)
            map.put("state", state);
        if (message != null)
            map.put("message", message);
        if (head != null && head.size() > 0)
            map.put("head", head.jsonItems());
        if (!records.isEmpty()) {
            List<Object> body = new ArrayList<>();
            for (DataRow row : records)
                body.add(row.jsonItems());
            map.put("body", body);
        }
        if (meta && fields.size() > 0) {
            List<Object> list = new ArrayList<>();
            for (FieldMeta item : fields) {
                Map<String, Object> one = new LinkedHashMap<>();
                one.put("code", item.code());
                if (item.name() != null)
                    one.put("name", item.name());
                list.add(one);
            }
            map.put("meta", list);
        }
        try {
            return DataRow.MAPPER.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public DataSet setJson(String json) {
        clear();
        state = 0;
        message = null;
        if (json == null || json.isBlank())
            return this;
        try {
            JsonNode root = DataRow.MAPPER.readTree(json);
            if (root.isArray()) {
                readBody((ArrayNode) root);
            } else {
                if (root.has("state"))
                    state = root.get("state").asInt();
                if (root.has("message") && !root.get("message").isNull())
                    message = root.get("message").asText();
                if (root.has("head") && root.get("head").isObject())
                    head().setJson(root.get("head").toString());
                if (root.has("meta") && root.get("meta").isArray()) {
                    meta = true;
                    for (JsonNode item : root.get("meta")) {
                        if (item.isObject() && item.has("code")) {
                            FieldMeta fm = fields.add(item.get("code").asText());
                            if (item.has("name"))
                                fm.setName(item.get("name").asText());
                        } else if (item.isTextual())
                            fields.add(item.asText());
                    }
                }
                if (root.has("body") && root.get("body").isArray())
                    readBody((ArrayNode) root.get("body"));
            }
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        first();
        return this;
    }

    private void readBody(ArrayNode body) throws JsonProcessingException {
        List<String> names = null;
        for (JsonNode item : body) {
            if (item.isObject()) {
                DataRow row = new DataRow(this);
                row.setJson(item.toString());
                row.setState(DataRowState.None);
                records.add(row);
            } else if (item.isArray()) {
                List<Object> values = DataRow.MAPPER.convertValue(item, List.class);
                if (names == null) {
                    names = new ArrayList<>();
                    for (Object name : values)
                        names.add(String.valueOf(name));
                    continue;
                }
                DataRow row = new DataRow(this);
                for (int i = 0; i < names.size() && i < values.size(); i++)
                    row.load(names.get(i), values.get(i));
                records.add(row);
            }
        }
    }

    @Override
    public String toString() {
        return json();
    }
}
