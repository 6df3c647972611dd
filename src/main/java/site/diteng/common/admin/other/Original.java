package site.diteng.common.admin.other;

/**
 * 帐套的产品来源（版本）
 */
public enum Original {
    /** 自有品牌（标准版） */
    OBM,
    /** 物流运输版 */
    FPL;
}
