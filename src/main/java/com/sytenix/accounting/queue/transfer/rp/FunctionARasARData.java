/*
 * Holds the values that one receivable-against-receivable offset document supplies to voucher
 * templates: an account and object code for the customer marked 转出 (Goout), the same for the
 * customer marked 转入 (Enter), and the amount. QueueAccSourceRP_AROffsetAR fills it in
 * functionData, and its template refers to the four code fields by name in braces.
 */
package com.sytenix.accounting.queue.transfer.rp;

import site.diteng.common.accounting.queue.transfer.Data;
import site.diteng.common.accounting.queue.transfer.FunctionData;

public class FunctionARasARData extends FunctionData {
    @Data(describe = "客户科目-转出")
    private String accCodeCusGoout;

    @Data(describe = "客户对象-转出")
    private String cusObjCodeGoout;

    @Data(describe = "客户科目-转入")
    private String accCodeCusEnter;

    @Data(describe = "客户对象-转入")
    private String cusObjCodeEnter;

    /**
     * Filled from the header amount_, so it always equals the inherited amount set from the same
     * column.
     */
    @Data(describe = "金额")
    private Double outAmount;

    public String getAccCodeCusGoout() {
        return accCodeCusGoout;
    }

    public void setAccCodeCusGoout(String accCodeCusGoout) {
        this.accCodeCusGoout = accCodeCusGoout;
    }

    public String getCusObjCodeGoout() {
        return cusObjCodeGoout;
    }

    public void setCusObjCodeGoout(String cusObjCodeGoout) {
        this.cusObjCodeGoout = cusObjCodeGoout;
    }

    public String getAccCodeCusEnter() {
        return accCodeCusEnter;
    }

    public void setAccCodeCusEnter(String accCodeCusEnter) {
        this.accCodeCusEnter = accCodeCusEnter;
    }

    public String getCusObjCodeEnter() {
        return cusObjCodeEnter;
    }

    public void setCusObjCodeEnter(String cusObjCodeEnter) {
        this.cusObjCodeEnter = cusObjCodeEnter;
    }

    public Double getOutAmount() {
        return outAmount;
    }

    public void setOutAmount(Double outAmount) {
        this.outAmount = outAmount;
    }
}
