/*
 * Holds the values one expense record feeds into its voucher template: the bank account code and
 * bank object code looked up from the header's bank name, the counter account code, the item code
 * and the amount. QueueAccSourceFY_Default fills it in functionData, and its template rows refer
 * to these fields by name, as {accCode}, {accCodeBank} and {outAmount}.
 */
package com.sytenix.accounting.queue.transfer.fy;

import site.diteng.common.accounting.queue.transfer.Data;
import site.diteng.common.accounting.queue.transfer.FunctionData;

public class FunctionFYData extends FunctionData {
    @Data(describe = "银行科目")
    private String accCodeBank;
    @Data(describe = "银行对象")
    private String bankObjCode;
    @Data(describe = "对方科目")
    private String accCode;
    @Data(describe = "项目代码")
    private String itemCode;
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

    public String getAccCode() {
        return accCode;
    }

    public void setAccCode(String accCode) {
        this.accCode = accCode;
    }

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public Double getOutAmount() {
        return outAmount;
    }

    public void setOutAmount(Double outAmount) {
        this.outAmount = outAmount;
    }
}
