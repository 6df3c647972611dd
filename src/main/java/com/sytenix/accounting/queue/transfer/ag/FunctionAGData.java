/*
 * Carries the values a sales return document offers to voucher templates: customer account and
 * object, gross amount, profit, tax and tax rate, on top of the fields FunctionData supplies.
 * QueueAccSourceAG_Default fills every one of these fields from the header. Its templates compute
 * the net and tax parts from toriAmount and taxRate.
 */
package com.sytenix.accounting.queue.transfer.ag;

import site.diteng.common.accounting.queue.transfer.Data;
import site.diteng.common.accounting.queue.transfer.FunctionData;

public class FunctionAGData extends FunctionData {

    @Data(describe = "客户科目")
    private String accCodeCus;
    @Data(describe = "客户对象")
    private String cusObjCode;
    /**
     * Holds the gross amount read from TOriAmount_. The template formulas divide it by 1 plus
     * taxRate, so taxRate has to be a fraction such as 0.13 for the split to come out right.
     */
    @Data(describe = "包装金额")
    private Double toriAmount;
    @Data(describe = "毛利")
    private Double profit;
    @Data(describe = "税金")
    private Double tax;
    @Data(describe = "税率")
    private Double taxRate;

    public Double getProfit() {
        return profit;
    }

    public void setProfit(Double profit) {
        this.profit = profit;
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

    public Double getToriAmount() {
        return toriAmount;
    }

    public void setToriAmount(Double toriAmount) {
        this.toriAmount = toriAmount;
    }

}
