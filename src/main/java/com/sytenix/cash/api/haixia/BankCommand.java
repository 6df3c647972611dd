/*
 * Lists the bank commands, each paired with the code that CustomBank.doPost puts into the request
 * path and RequestData writes as TrsCode.
 */
package com.sytenix.cash.api.haixia;

public enum BankCommand {
    余额查询("B2EOneActBalQry"),
    行内转帐("B2EBankInnerTransfer"),
    跨行转帐("B2ECrossBankTransfer"),
    批量转账("B2EBankTransfer"),
    单笔交易状态查询("B2EOneTrsStateQry");

    private String code;

    BankCommand(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
