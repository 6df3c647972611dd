/*
 * Carries the values an ordinary receipt feeds into a voucher, filled by
 * QueueAccSourceAR_Default.functionData on top of the common FunctionData fields. Bank account and
 * object codes are looked up from the header's BankName_, customer codes from its ObjCode_, and
 * outAmount comes from OriAmount_. The template placeholders {accCodeBank}, {accCodeCus} and
 * {outAmount} use these field names.
 */
package com.sytenix.accounting.queue.transfer.ar;

import site.diteng.common.accounting.queue.transfer.Data;
import site.diteng.common.accounting.queue.transfer.FunctionData;

/**
 * 收款单参数
 */
public class FunctionARData extends FunctionData {

    /**
     * Set to an empty string, together with the other three codes, when any of the bank or
     * customer lookups throws.
     */
    @Data(describe = "银行科目")
    private String accCodeBank;
    @Data(describe = "银行对象")
    private String bankObjCode;
    @Data(describe = "客户科目")
    private String accCodeCus;
    @Data(describe = "客户对象")
    private String cusObjCode;
    @Data(describe = "现金流量")
    private String cashCode;
    @Data(describe = "金额")
    private Double outAmount;
    private Double bankAmount;

    public String getAccCodeBank() {
        return accCodeBank;
    }

    public void setAccCodeBank(String accCodeBank) {
        this.accCodeBank = accCodeBank;
    }

    public String getBankObjCode() {
        return bankObjCode;
    }

    public void setBankObjCode(String bankObjCode) {
        this.bankObjCode = bankObjCode;
    }

    public String getAccCodeCus() {
        return accCodeCus;
    }

    public void setAccCodeCus(String accCodeCus) {
        this.accCodeCus = accCodeCus;
    }

    public String getCusObjCode() {
        return cusObjCode;
    }

    public void setCusObjCode(String cusObjCode) {
        this.cusObjCode = cusObjCode;
    }

    public String getCashCode() {
        return cashCode;
    }

    public void setCashCode(String cashCode) {
        this.cashCode = cashCode;
    }

    public Double getOutAmount() {
        return outAmount;
    }

    public void setOutAmount(Double outAmount) {
        this.outAmount = outAmount;
    }

    public Double getBankAmount() {
        return bankAmount;
    }

    public void setBankAmount(Double bankAmount) {
        this.bankAmount = bankAmount;
    }   

}
