/*
 * Holds the values one payable increase adjustment feeds into its voucher template: the supplier's
 * account code and object code, the counter account, the amount and the tax rate.
 * QueueAccSourcePA_Default fills it in functionData, and its template formulas refer to these
 * fields by name.
 */
package com.sytenix.accounting.queue.transfer.pa;

import site.diteng.common.accounting.queue.transfer.Data;
import site.diteng.common.accounting.queue.transfer.FunctionData;

public class FunctionPAData extends FunctionData {
    @Data(describe = "科目")
    private String accCodeSup;
    @Data(describe = "供应商对象代码")
    private String supObjCode;
    @Data(describe = "对方科目")
    private String accCode;
    @Data(describe = "金额")
    private Double outAmount;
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
