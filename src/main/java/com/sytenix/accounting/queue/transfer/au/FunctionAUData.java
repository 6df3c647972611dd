/*
 * Holds the values an AU document adds for voucher generation on top of the FunctionData base: a
 * counter account, the supplier's account, the supplier object code and an amount.
 * QueueAccSourceAU_Default fills it. The names accCodeSup and outAmount match the {accCodeSup} and
 * {outAmount} placeholders in that class's template.
 */
package com.sytenix.accounting.queue.transfer.au;

import site.diteng.common.accounting.queue.transfer.Data;
import site.diteng.common.accounting.queue.transfer.FunctionData;

public class FunctionAUData extends FunctionData {
    @Data(describe = "对方科目")
    private String accCode;
    @Data(describe = "供应商科目")
    private String accCodeSup;
    @Data(describe = "供应商对象")
    private String supObjCode;
    /**
     * Boxed Double, so it stays null until setOutAmount runs. QueueAccSourceAU_Default sets it to
     * the head total TOriAmount_.
     */
    @Data(describe = "金额")
    private Double outAmount;

    public String getAccCode() {
        return accCode;
    }

    public void setAccCode(String accCode) {
        this.accCode = accCode;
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
