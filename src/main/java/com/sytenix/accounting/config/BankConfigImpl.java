/*
 * Holds one bank link's settings as plain fields, read through the BankConfig getters and written
 * by matching setters with no checks in between. Every String field starts as an empty string,
 * automatic as false and dealType as DealType.未配置, so a fresh instance returns no null until a
 * setter stores one. As a @Component it is also picked up as a Spring bean.
 */
package com.sytenix.accounting.config;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import jakarta.persistence.Column;
import site.diteng.common.cash.entity.BankInfoEntity;

/**
 * 银行对接配置类：银行账户维护页按其字段生成配置表单，所填内容以 JSON 存于 ConfigContent_
 */
@Component
@Description("银行接口对接")
public class BankConfigImpl implements BankConfig {
    @Column(name = "银行接口地址")
    private String prefixHost = "";

    @Column(name = "企业客户号")
    private String customerId = "";

    @Column(name = "操作员号")
    private String operatorId = "";

    @Column(name = "终端号")
    private String terminateId = "";

    @Column(name = "通知手机号")
    private String phoneNum = "";

    /**
     * A primitive boolean, so it defaults to false and can never read as null, unlike the String
     * and enum fields.
     */
    @Column(name = "自动付款")
    private boolean automatic;

    /**
     * Starts at 未配置, so a config whose mode was never set reads as that constant rather than null.
     */
    @Column(name = "对接方式")
    private BankInfoEntity.DealType dealType = BankInfoEntity.DealType.未配置;

    @Override
    public String getPrefixHost() {
        return prefixHost;
    }

    public void setPrefixHost(String prefixHost) {
        this.prefixHost = prefixHost;
    }

    @Override
    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    @Override
    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    @Override
    public String getTerminateId() {
        return terminateId;
    }

    public void setTerminateId(String terminateId) {
        this.terminateId = terminateId;
    }

    @Override
    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    @Override
    public boolean isAutomatic() {
        return automatic;
    }

    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    @Override
    public BankInfoEntity.DealType getDealType() {
        return dealType;
    }

    /**
     * Accepts null, which would replace the 未配置 default.
     */
    public void setDealType(BankInfoEntity.DealType dealType) {
        this.dealType = dealType;
    }
}
