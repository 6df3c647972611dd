package com.sytenix.cash.service;

import com.sytenix.accounting.other.change.ChangeData;

/**
 * Change data of a bank income/expense change: the common change request plus the bank it names.
 */
public class BankChangeData extends ChangeData {
    private String bankName;

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }
}
