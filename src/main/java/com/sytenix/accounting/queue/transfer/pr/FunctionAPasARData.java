/*
 * Carries the values for one AP-offset-AR voucher: the customer account and object codes, the
 * supplier account and object codes, and the amount. QueueAccSourcePR_APOffsetAR.functionData
 * fills it, taking the customer from the header offset_code_ and the supplier from obj_code_. Its
 * template lines refer to these codes by field name.
 */
package com.sytenix.accounting.queue.transfer.pr;

import site.diteng.common.accounting.queue.transfer.Data;
import site.diteng.common.accounting.queue.transfer.FunctionData;

public class FunctionAPasARData extends FunctionData {

    // 表頭的資料部分
    @Data(describe = "客户科目")
    private String accCodeCus;
    @Data(describe = "客户对象")
    private String cusObjCode;
    @Data(describe = "供应商科目")
    private String accCodeSup;
    @Data(describe = "供应商对象")
    private String supObjCode;
    /**
     * Always copied from the header amount_, even when the code lookups fail.
     */
    @Data(describe = "金额")
    private Double outAmount;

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
