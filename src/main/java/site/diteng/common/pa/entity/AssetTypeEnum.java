package site.diteng.common.pa.entity;

/**
 * Class of an asset; getKey() is the stored AssetType_ value (0 expense asset, 1 fixed asset, as the pages show them).
 */
public enum AssetTypeEnum {
    费用, 固定资产;

    public int getKey() {
        return this.ordinal();
    }
}
