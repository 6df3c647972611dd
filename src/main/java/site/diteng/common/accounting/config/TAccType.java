package site.diteng.common.accounting.config;

/**
 * 凭证类别，以序号存于 AccType_（0 收款、1 付款、2 记账、3 损益结转）
 */
public enum TAccType {
    收款凭证,
    付款凭证,
    记账凭证,
    损益结转凭证;
}
