package site.diteng.common.pa.entity;

/**
 * Depreciation method; getCode() is the stored value.
 */
public enum DeprecationMethodEnum {
    平均折旧;

    public int getCode() {
        return this.ordinal();
    }
}
