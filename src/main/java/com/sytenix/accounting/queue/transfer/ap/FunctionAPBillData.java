/*
 * Holds the values a payment-by-bill voucher needs on top of the common FunctionData fields: a
 * supplier account code, a supplier object code, an amount and a cash flow code.
 * QueueAccSourceAP_Bill fills one instance per document. It also reads the @Data descriptions
 * through gatherFieldDescriptions, which lets these field names serve as voucher template
 * placeholders.
 */
package com.sytenix.accounting.queue.transfer.ap;

import site.diteng.common.accounting.queue.transfer.Data;
import site.diteng.common.accounting.queue.transfer.FunctionData;

public class FunctionAPBillData extends FunctionData {
    @Data(describe = "供应商科目")
    private String accCodeSup;

    @Data(describe = "供应商对象")
    private String supObjCode;

    /**
     * QueueAccSourceAP_Bill fills this from the header's OriAmount_, while the inherited amount
     * takes Amount_.
     */
    @Data(describe = "金额")
    private Double outAmount;
    @Data(describe = "现金流量")
    private String cashCode;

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

    public String getCashCode() {
        return cashCode;
    }

    public void setCashCode(String cashCode) {
        this.cashCode = cashCode;
    }

}
