/*
 * Carries the named values that the PB voucher templates reference, such as {accCode}, {outAmount}
 * and {taxRate}. Each field carries a @Data description, and QueueAccSourcePB_Default.getFields
 * gathers these descriptions as the list of fields a template may use.
 */
package com.sytenix.accounting.queue.transfer.pb;

import site.diteng.common.accounting.queue.transfer.Data;
import site.diteng.common.accounting.queue.transfer.FunctionData;

public class FunctionPBData extends FunctionData {
    /**
     * Filled with the supplier's own account code, and left blank when the supplier lookup fails.
     */
    @Data(describe = "科目")
    private String accCodeSup;
    @Data(describe = "供应商对象代码")
    private String supObjCode;
    /**
     * The counter account, which defaults to a base account when the document gives none.
     */
    @Data(describe = "对方科目")
    private String accCode;
    @Data(describe = "金额")
    private Double outAmount;
    /**
     * The templates compute (1+{taxRate}), so the value is read as a fraction such as 0.13 rather
     * than 13.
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

    public String getAccCode() {
        return accCode;
    }

    public void setAccCode(String accCode) {
        this.accCode = accCode;
    }

    public Double getOutAmount() {
        return outAmount;
    }

    public void setOutAmount(Double outAmount) {
        this.outAmount = outAmount;
    }

    public Double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(Double taxRate) {
        this.taxRate = taxRate;
    }
}
