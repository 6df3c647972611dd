/*
 * Carries the transfer-voucher values that templates reference by field name: bank and supplier
 * account and object codes, the cash-flow code and the transferred amount, added to the common
 * FunctionData fields. Each @Data description feeds the field list returned by the queue source.
 */
package com.sytenix.accounting.queue.transfer.bm;

import site.diteng.common.accounting.queue.transfer.Data;
import site.diteng.common.accounting.queue.transfer.FunctionData;

public class FunctionBMData extends FunctionData {

    @Data(describe = "银行科目")
    private String accCodeBank;

    @Data(describe = "银行对象")
    private String bankObjCode;

    /**
     * Filled from department-code lookups in QueueAccSourceBM_Default, not from a supplier record.
     */
    @Data(describe = "供应商科目")
    private String accCodeSup;

    @Data(describe = "供应商对象")
    private String supObjCode;

    @Data(describe = "现金流量")
    private String cashCode;

    /**
     * Copied from the header's OriAmount_, the same value as the base amount fields.
     */
    @Data(describe = "金额")
    private Double outAmount;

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

    public String getCashCode() {
        return cashCode;
    }

    public void setCashCode(String cashCode) {
        this.cashCode = cashCode;
    }

    public Double getOutAmount() {
        return outAmount;
    }

    public void setOutAmount(Double outAmount) {
        this.outAmount = outAmount;
    }
}
