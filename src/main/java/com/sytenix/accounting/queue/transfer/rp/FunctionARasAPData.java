/*
 * Holds the values that one receivable-against-payable offset document supplies to voucher
 * templates: the customer's account and object code, the supplier's account and object code, and
 * the amount. QueueAccSourceRP_AROffsetAP fills it in functionData and exposes its field
 * descriptions through getFields.
 */
package com.sytenix.accounting.queue.transfer.rp;

import site.diteng.common.accounting.queue.transfer.Data;
import site.diteng.common.accounting.queue.transfer.FunctionData;

public class FunctionARasAPData extends FunctionData {

    @Data(describe = "客户科目")
    private String accCodeCus;

    @Data(describe = "客户对象")
    private String cusObjCode;

    @Data(describe = "供应商科目")
    private String accCodeSup;

    @Data(describe = "供应商对象")
    private String supObjCode;

    /**
     * Filled from the header amount_, the same figure that goes into the inherited amount field.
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
