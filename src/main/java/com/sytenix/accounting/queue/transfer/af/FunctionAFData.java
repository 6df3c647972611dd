/*
 * Holds the values an asset inbound document contributes to voucher generation: the supplier
 * account, the supplier object and the amount, on top of what FunctionADData carries.
 * QueueAccSourceAF_Default fills these fields, and its templates refer to accCodeSup and outAmount
 * by name in braces.
 */
package com.sytenix.accounting.queue.transfer.af;

import com.sytenix.accounting.queue.transfer.ad.FunctionADData;

import site.diteng.common.accounting.queue.transfer.Data;

public class FunctionAFData extends FunctionADData {

    @Data(describe = "供应商科目")
    private String accCodeSup;
    @Data(describe = "供应商对象")
    private String supObjCode;
    @Data(describe = "金额")
    private Double outAmount;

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

    public Double getOutAmount() {
        return outAmount;
    }

    public void setOutAmount(Double outAmount) {
        this.outAmount = outAmount;
    }

}
