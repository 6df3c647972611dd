package cn.cerc.db.core;

import java.util.function.Function;

/** One field of a record set: its code, a caption and an optional text maker. */
public class FieldMeta {
    private final String code;
    private String name;
    private Function<DataCell, String> onGetText;

    public FieldMeta(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    public String getCode() {
        return code;
    }

    public String name() {
        return name;
    }

    public String getName() {
        return name;
    }

    public FieldMeta setName(String name) {
        this.name = name;
        return this;
    }

    /** Sets how the field shows as text ({@link DataRow#getText(String)}). */
    public FieldMeta onGetText(Function<DataCell, String> onGetText) {
        this.onGetText = onGetText;
        return this;
    }

    public String getText(DataRow row) {
        if (onGetText != null)
            return onGetText.apply(new DataCell(row, code));
        return row.getString(code);
    }

    @Override
    public String toString() {
        return code;
    }
}
