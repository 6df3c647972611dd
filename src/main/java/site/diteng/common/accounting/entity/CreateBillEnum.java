package site.diteng.common.accounting.entity;

/**
 * How a bill came to be; the ordinal is the stored value.
 */
public enum CreateBillEnum {
    手动建立, 随单生成, 自动生成, 历史结转;
}
