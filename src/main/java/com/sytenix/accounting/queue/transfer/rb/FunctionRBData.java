/*
 * Lists the named values for the receivable-decrease voucher templates: customer account, customer
 * object code, counter account, amount and tax rate. These sit on top of the common FunctionData
 * fields. QueueAccSourceRB_Default reads their @Data descriptions in getFields.
 */
package com.sytenix.accounting.queue.transfer.rb;

import site.diteng.common.accounting.queue.transfer.Data;
import site.diteng.common.accounting.queue.transfer.FunctionData;

public class FunctionRBData extends FunctionData {

    @Data(describe = "客户科目")
    private String accCodeCus;
    @Data(describe = "客户对象代码")
    private String cusObjCode;
    @Data(describe = "对方科目")
    private String accCode;
    @Data(describe = "金额")
    private Double outAmount;
    /**
     * Expected as a fraction such as 0.13, matching the normalisation done in
     * QueueAccSourceRB_Default.functionData.
     */
    @Data(describe = "税率")
    private Double taxRate;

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

    public String getAccCode() {
        return accCode;
    }

    public void setAccCode(String accCode) {
        this.accCode = accCode;
    }

    public Double getOutAmount() {
        return outAmount;
    }

    public void setOutAmount(Double outAmount) {
        this.outAmount = outAmount;
    }

    public Double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(Double taxRate) {
        this.taxRate = taxRate;
    }
}
