package com.sytenix.accounting.config;

import site.diteng.common.cash.entity.BankInfoEntity;

/**
 * 银行对接配置：银行账户资料（BankConfigInfoEntity.ConfigContent_）以 JSON 保存，按其配置类读回
 */
public interface BankConfig {

    /** 银行接口地址 */
    String getPrefixHost();

    /** 企业客户号 */
    String getCustomerId();

    /** 操作员号 */
    String getOperatorId();

    /** 终端号 */
    String getTerminateId();

    /** 对接方式 */
    BankInfoEntity.DealType getDealType();

    /** 通知手机号 */
    String getPhoneNum();

    /** 是否自动付款 */
    boolean isAutomatic();

}
