/*
 * Holds the values one retail document contributes to a voucher: customer, bank, cash and
 * fast-payment account and object codes, plus the document total, tax, tax rate, profit and the
 * cash, bank and fast-payment split. QueueAccSourceBE_Default.functionData fills one instance per
 * document. Its voucher template names accCodeCus, toriAmount and tax in braces, so those field
 * names and the placeholders must change together. Only the first eight fields carry a @Data
 * description; the fast, cash and split-amount fields have none.
 */
package com.sytenix.accounting.queue.transfer.be;

import site.diteng.common.accounting.queue.transfer.Data;
import site.diteng.common.accounting.queue.transfer.FunctionData;

/**
 * BE零售单拆分信息
 */
public class FunctionBEData extends FunctionData {
    @Data(describe = "客户科目")
    private String accCodeCus;
    @Data(describe = "客户对象")
    private String cusObjCode;

    @Data(describe = "银行科目")
    private String accCodeBank;
    @Data(describe = "银行对象")
    private String bankObjCode;

    @Data(describe = "税金")
    private Double tax;
    @Data(describe = "税率")
    private Double taxRate;

    /**
     * Filled from the header's TOriAmount_, not Amount_. The template debits this full figure to
     * the customer account and credits it, less tax, as revenue.
     */
    @Data(describe = "金额")
    private Double toriAmount;
    @Data(describe = "毛利")
    private Double profit;

    /**
     * Set to an empty string before the lookup, so it stays empty rather than null when the
     * document has no FastCorpNo_. A later failed customer lookup does not clear it.
     */
    private String accCodeFast;
    private String fastObjCode;

    private String accCodeCash;
    private String cashObjCode;

    /**
     * Copied straight from the header's BankAmount_, CashAmount_ and FastAmount_ columns. Nothing
     * here checks that they add up to toriAmount.
     */
    private Double bankAmount;
    private Double cashAmount;
    private Double fastAmount;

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

    public Double getToriAmount() {
        return toriAmount;
    }

    public void setToriAmount(Double toriAmount) {
        this.toriAmount = toriAmount;
    }

    public Double getProfit() {
        return profit;
    }

    public void setProfit(Double profit) {
        this.profit = profit;
    }

    public String getAccCodeFast() {
        return accCodeFast;
    }

    public void setAccCodeFast(String accCodeFast) {
        this.accCodeFast = accCodeFast;
    }

    public String getFastObjCode() {
        return fastObjCode;
    }

    public void setFastObjCode(String fastObjCode) {
        this.fastObjCode = fastObjCode;
    }

    public String getAccCodeCash() {
        return accCodeCash;
    }

    public void setAccCodeCash(String accCodeCash) {
        this.accCodeCash = accCodeCash;
    }

    public String getCashObjCode() {
        return cashObjCode;
    }

    public void setCashObjCode(String cashObjCode) {
        this.cashObjCode = cashObjCode;
    }

    public Double getBankAmount() {
        return bankAmount;
    }

    public void setBankAmount(Double bankAmount) {
        this.bankAmount = bankAmount;
    }

    public Double getCashAmount() {
        return cashAmount;
    }

    public void setCashAmount(Double cashAmount) {
        this.cashAmount = cashAmount;
    }

    public Double getFastAmount() {
        return fastAmount;
    }

    public void setFastAmount(Double fastAmount) {
        this.fastAmount = fastAmount;
    }

    public Double getTax() {
        return tax;
    }

    public void setTax(Double tax) {
        this.tax = tax;
    }

    public Double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(Double taxRate) {
        this.taxRate = taxRate;
    }
}
