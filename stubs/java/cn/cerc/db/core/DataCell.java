package cn.cerc.db.core;

/** One field of one record. */
public class DataCell {
    private final DataRow source;
    private final String key;

    public DataCell(DataRow source, String key) {
        this.source = source;
        this.key = key;
    }

    public DataRow source() {
        return source;
    }

    public String key() {
        return key;
    }

    public Object getValue() {
        return source.getValue(key);
    }

    public DataCell setValue(Object value) {
        source.setValue(key, value);
        return this;
    }

    public String getString() {
        return source.getString(key);
    }

    public boolean getBoolean() {
        return source.getBoolean(key);
    }

    public int getInt() {
        return source.getInt(key);
    }

    public double getDouble() {
        return source.getDouble(key);
    }

    public <T extends Enum<T>> T getEnum(Class<T> clazz) {
        return source.getEnum(key, clazz);
    }

    public boolean hasValue() {
        return source.hasValue(key);
    }

    @Override
    public String toString() {
        return getString();
    }
}
