/*
 * Carries the values a regular payment voucher needs on top of the common FunctionData fields:
 * bank and supplier account and object codes, the paid amount and a cash flow code.
 * QueueAccSourceAP_Default fills one instance per document. The @Data descriptions are read
 * through gatherFieldDescriptions, so field names such as accCodeBank and outAmount can appear as
 * {name} placeholders in its voucher template.
 */
package com.sytenix.accounting.queue.transfer.ap;

import site.diteng.common.accounting.queue.transfer.Data;
import site.diteng.common.accounting.queue.transfer.FunctionData;

public class FunctionAPData extends FunctionData {
    /**
     * Resolved from the header's BankName_. It is reset to an empty string together with the other
     * three codes when any of their lookups fails.
     */
    @Data(describe = "银行科目")
    private String accCodeBank;
    @Data(describe = "银行对象")
    private String bankObjCode;

    @Data(describe = "供应商科目")
    private String accCodeSup;

    @Data(describe = "供应商对象")
    private String supObjCode;

    @Data(describe = "金额")
    private Double outAmount;
    @Data(describe = "现金流量")
    private String cashCode;

    public String getAccCodeBank() {
        return accCodeBank;
    }

    public void setAccCodeBank(String accCodeBank) {
        this.accCodeBank = accCodeBank;
    }

    public String getBankObjCode() {
        return bankObjCode;
    }

    public void setBankObjCode(String bankObjCode) {
        this.bankObjCode = bankObjCode;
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

    public String getCashCode() {
        return cashCode;
    }

    public void setCashCode(String cashCode) {
        this.cashCode = cashCode;
    }

}
