package site.diteng.common.ar.entity;

/**
 * Transfer-to-voucher state of a document (ToBill_ stores the ordinal; 0 is 待抛转).
 */
public enum ToBillTypeEnum {
    待抛转, 抛转中, 已抛转, 异常单据, 不需要抛转;
}
