/*
 * Carries the factor values for a sales document on top of the shared FunctionData fields: the
 * customer's account and object codes, toriAmount, profit, tax and tax rate.
 * QueueAccSourceBC_Default fills one instance per document. The template placeholders such as
 * {accCodeCus}, {toriAmount} and {taxRate} match these field names, and getFields gathers the
 * @Data descriptions.
 */
package com.sytenix.accounting.queue.transfer.bc;

import site.diteng.common.accounting.queue.transfer.Data;
import site.diteng.common.accounting.queue.transfer.FunctionData;

/***
 * 以销售单为函数因子
 *
 */
public class FunctionBCData extends FunctionData {

    @Data(describe = "客户科目")
    private String accCodeCus;
    @Data(describe = "客户对象")
    private String cusObjCode;
    @Data(describe = "包装金额")
    private Double toriAmount;
    @Data(describe = "毛利")
    private Double profit;
    @Data(describe = "税金")
    private Double tax;
    /**
     * The template formulas divide by 1 plus this value, so it is used as a fraction: a rate of
     * 0.13 splits a toriAmount of 113 into 100 and 13.
     */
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
