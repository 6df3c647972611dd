package com.sytenix.accounting.entity;

/**
 * One slice of a pie chart, written out as JSON {"name": ..., "value": ...}.
 */
public class ChartData {
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
