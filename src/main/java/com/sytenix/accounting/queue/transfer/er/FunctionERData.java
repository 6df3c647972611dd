/*
 * Holds the per-row values the expense reimbursement template fills in: the bank object for the
 * credit line, the net expense debit, the tax debit and the credit total. These sit on top of the
 * shared FunctionData fields.
 */
package com.sytenix.accounting.queue.transfer.er;

import site.diteng.common.accounting.queue.transfer.Data;
import site.diteng.common.accounting.queue.transfer.FunctionData;

public class FunctionERData extends FunctionData {

    @Data(describe = "银行对象")
    private String bankObjCode;
    @Data(describe = "借方金额")
    private Double drAmount;
    /**
     * Only the first body row gets the head's tax, and later rows carry 0, as crAmount does.
     */
    @Data(describe = "税金")
    private Double taxAmount;
    @Data(describe = "贷方金额")
    private Double crAmount;

    public String getBankObjCode() {
        return bankObjCode;
    }

    public void setBankObjCode(String bankObjCode) {
        this.bankObjCode = bankObjCode;
    }

    public Double getDrAmount() {
        return drAmount;
    }

    public void setDrAmount(Double drAmount) {
        this.drAmount = drAmount;
    }

    public Double getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(Double taxAmount) {
        this.taxAmount = taxAmount;
    }

    public Double getCrAmount() {
        return crAmount;
    }

    public void setCrAmount(Double crAmount) {
        this.crAmount = crAmount;
    }

}
