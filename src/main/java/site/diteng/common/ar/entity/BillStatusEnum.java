package site.diteng.common.ar.entity;

/**
 * Reconciliation state (BillStatus_ stores the ordinal; 2 is 已对账).
 */
public enum BillStatusEnum {
    未对账, 对账中, 已对账;
}
