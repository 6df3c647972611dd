package site.diteng.common.pa.entity;

/**
 * Depreciation method; getCode() is the stored value (1 平均折旧, as TypeSet.getDeprecationMethod keys it).
 */
public enum DeprecationMethodEnum {
    平均折旧;

    public int getCode() {
        return this.ordinal() + 1;
    }
}
