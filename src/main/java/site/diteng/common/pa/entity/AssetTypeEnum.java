package site.diteng.common.pa.entity;

/**
 * Class of an asset; getKey() is the stored AssetType_ value.
 */
public enum AssetTypeEnum {
    固定资产, 费用;

    public int getKey() {
        return this.ordinal();
    }
}
