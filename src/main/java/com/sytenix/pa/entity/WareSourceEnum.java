package com.sytenix.pa.entity;

/**
 * Source of a fixed-asset share row; getKey() is the stored Source_ value.
 */
public enum WareSourceEnum {
    原值;

    public int getKey() {
        return this.ordinal();
    }
}
