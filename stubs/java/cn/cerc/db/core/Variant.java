package cn.cerc.db.core;

/** A value holder, passed as an out-parameter. */
public class Variant {
    private Object value;

    public Variant() {
    }

    public Variant(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public Variant setValue(Object value) {
        this.value = value;
        return this;
    }

    public String getString() {
        return DataRow.asString(value);
    }

    public int getInt() {
        return (int) DataRow.asDouble(value);
    }

    public double getDouble() {
        return DataRow.asDouble(value);
    }

    public boolean getBoolean() {
        return DataRow.asBoolean(value);
    }

    public boolean hasValue() {
        return value != null && !"".equals(value);
    }

    @Override
    public String toString() {
        return getString();
    }
}
