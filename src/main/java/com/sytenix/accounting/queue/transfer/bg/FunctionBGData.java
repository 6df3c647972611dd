/*
 * Carries the purchase-return values that voucher templates reference by field name: supplier
 * account and object codes, the tax-inclusive amount, tax and tax rate, on top of the common
 * FunctionData fields. Each field's @Data description feeds the field list the queue source shows.
 */
package com.sytenix.accounting.queue.transfer.bg;

import site.diteng.common.accounting.queue.transfer.Data;
import site.diteng.common.accounting.queue.transfer.FunctionData;

public class FunctionBGData extends FunctionData {

    /**
     * Left as an empty string when the supplier lookup fails.
     */
    @Data(describe = "供应商科目")
    private String accCodeSup;

    @Data(describe = "供应商对象")
    private String supObjCode;

    @Data(describe = "包装金额")
    private Double toriAmount;

    @Data(describe = "税金")
    private Double tax;

    /**
     * Used as a fraction in the template formulas, e.g. 0.13.
     */
    @Data(describe = "税率")
    private Double taxRate;

    public String getAccCodeSup() {
        return accCodeSup;
    }

    public void setAccCodeSup(String accCodeSup) {
        this.accCodeSup = accCodeSup;
    }

    public String getSupObjCode() {
        return supObjCode;
    }

    public void setSupObjCode(String supObjCode) {
        this.supObjCode = supObjCode;
    }

    public Double getToriAmount() {
        return toriAmount;
    }

    public void setToriAmount(Double toriAmount) {
        this.toriAmount = toriAmount;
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
