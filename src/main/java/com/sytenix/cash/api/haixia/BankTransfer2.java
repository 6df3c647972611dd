/*
 * Sends a cross-bank transfer. Unlike the same-bank request, this one also carries the payer name,
 * the payee bank name and the bank id, which is written as both UnionDeptId and DrecCode. It uses
 * Currency in place of PayeeCurrency and adds an empty AttachInfo. The payee bank fields come from
 * setBankName and setBankId, so they must be set before transfer, or their default empty strings
 * are sent.
 */
package com.sytenix.cash.api.haixia;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 银行转账 - 跨行支付，即 转出方账号与转入方不在同一银行
 */
public class BankTransfer2 extends CustomBank {
    private static final Logger log = LoggerFactory.getLogger(BankTransfer2.class);
    private String bankNo;
    private String userName;
    private String bankName = "";
    private String bankId = "";
    private String payerNo;
    private String payerBankName;

    public BankTransfer2(String payerNo, String payerBankName, String bankNo, String userName) {
        this.payerNo = payerNo;
        this.payerBankName = payerBankName;
        this.bankNo = bankNo;
        this.userName = userName;
    }

    public ResponseData transfer(String preHost, double amount, String remark, String prePassword) {
        // Same remark rule as the same-bank transfer: non-empty and at most 140 characters,
        // checked before the request exists.
        if (Utils.isEmpty(remark))
            throw new RuntimeException(Lang.as("付款用途不允许为空"));
        if (remark.length() > 140)
            throw new RuntimeException(Lang.as("付款用途不允许大于140"));
        try {
            RequestData req = new RequestData(BankCommand.跨行转帐);
            req.setPrePassword(prePassword);
            //付款方
            req.put("PayerAcNo", this.payerNo);
            req.put("PayerCurrency", "CNY");
            // The value stored as payerBankName is sent under PayerAcName.
            req.put("PayerAcName", this.payerBankName);
            //收款方
            req.put("PayeeAcNo", this.bankNo);
            req.put("PayeeAcName", this.userName);
            // Both clearing fields receive the same bankId, so a bankId never set sends both as
            // empty strings.
            req.put("UnionDeptId", this.bankId);//联行号
            req.put("DrecCode", this.bankId);//清算行号
            req.put("PayeeBankName", this.bankName);
            //交易数据
            req.put("Currency", "CNY");
            // The amount is sent as plain decimal text rounded to cents, for example 0.01 becomes "0.01".
            req.put("Amount", BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).toPlainString());
            req.put("AttachInfo", "");
            req.put("Remark", remark);
            req.put("PayerSubAcSeq", "");
            req.put("PayeeSubAcSeq", "");

            log.info("交易流水号: " + req.getBizNo());

            ResponseData resp = this.doPost(preHost, req);
            // The reply keeps this request's serial number so the transfer can later be looked up
            // with BankFindOrder.find.
            resp.setBizNo(req.getBizNo());
            return resp;
        } catch (NumberFormatException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankId() {
        return bankId;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public String getPayerNo() {
        return payerNo;
    }

    public void setPayerNo(String payerNo) {
        this.payerNo = payerNo;
    }

    public String getPayerBankName() {
        return payerBankName;
    }

    public void setPayerBankName(String payerBankName) {
        this.payerBankName = payerBankName;
    }

    /**
     * Sends a 0.01 cross-bank transfer to a sample account and prints the code, message, items and
     * ReturnCode.
     */
    public static void main(String[] args) {
        BankTransfer2 bank = new BankTransfer2("100000000000001", "示例付款公司",
                "6200000000000000001", "张三");
        ResponseData result = bank.transfer(ServerConfig.getProperty("bank.url", "http://127.0.0.1:8099/eweb/"), 0.01, "测试银行接口", "your-password");
        System.out.println(result.getResultCode());
        System.out.println(result.getResultMessage());
        result.getItems().forEach((key, value) -> System.out.println(key + ":" + value));
        System.out.println(result.getItem("ReturnCode"));
    }
}
