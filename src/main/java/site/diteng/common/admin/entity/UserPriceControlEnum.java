package site.diteng.common.admin.entity;

/**
 * A user's right on prices: hidden, read only, or read and write.
 */
public enum UserPriceControlEnum {
    upHide, upReadonly, upReadWrite;
}
