package cn.cerc.mis.excel.output;

import cn.cerc.db.core.DataRow;

/**
 * A column of an Excel sheet or a printed table: the field {@code code} of each record shown under the caption
 * {@code name}, {@code width} characters wide.
 */
public abstract class Column {
    private String code;
    private String name;
    private int width;
    private String align = "center";
    private DataRow record;

    public Column() {
        super();
    }

    public Column(String code, String name, int width) {
        this.code = code;
        this.name = name;
        this.width = width;
    }

    /** The value shown for the current record. */
    public abstract Object getValue();

    public String getCode() {
        return code;
    }

    public Column setCode(String code) {
        this.code = code;
        return this;
    }

    public String getName() {
        return name;
    }

    public Column setName(String name) {
        this.name = name;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public Column setWidth(int width) {
        this.width = width;
        return this;
    }

    public String getAlign() {
        return align;
    }

    public Column setAlign(String align) {
        this.align = align;
        return this;
    }

    public DataRow getRecord() {
        return record;
    }

    public Column setRecord(DataRow record) {
        this.record = record;
        return this;
    }

    protected String getString() {
        if (record == null || code == null || !record.exists(code))
            return "";
        String value = record.getString(code);
        return value == null ? "" : value;
    }

}
