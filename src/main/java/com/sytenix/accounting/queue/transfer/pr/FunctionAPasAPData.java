/*
 * Carries the values for one AP-offset-AP voucher: the transfer-out and transfer-in supplier
 * account and object codes, plus the amount. QueueAccSourcePR_APOffsetAP.functionData fills it,
 * and that class's template lines name accCodeSupGoout and accCodeSupEnter as placeholders.
 */
package com.sytenix.accounting.queue.transfer.pr;

import site.diteng.common.accounting.queue.transfer.Data;
import site.diteng.common.accounting.queue.transfer.FunctionData;

public class FunctionAPasAPData extends FunctionData {
    // 表頭的資料部分
    @Data(describe = "供应商科目-转出")
    private String accCodeSupGoout;
    /**
     * Resolved from the same header obj_code_ supplier as accCodeSupGoout, and empty when the
     * lookup fails.
     */
    @Data(describe = "供应商对象-转出")
    private String supObjCodeGoout;
    /**
     * The transfer-in side comes from the header offset_code_ supplier instead.
     */
    @Data(describe = "供应商科目-转入")
    private String accCodeSupEnter;
    @Data(describe = "供应商对象-转入")
    private String supObjCodeEnter;
    /**
     * Copied from the header amount_, the same value as amount.
     */
    @Data(describe = "金额")
    private Double outAmount;

    public String getAccCodeSupGoout() {
        return accCodeSupGoout;
    }

    public void setAccCodeSupGoout(String accCodeSupGoout) {
        this.accCodeSupGoout = accCodeSupGoout;
    }

    public String getSupObjCodeGoout() {
        return supObjCodeGoout;
    }

    public void setSupObjCodeGoout(String supObjCodeGoout) {
        this.supObjCodeGoout = supObjCodeGoout;
    }

    public String getAccCodeSupEnter() {
        return accCodeSupEnter;
    }

    public void setAccCodeSupEnter(String accCodeSupEnter) {
        this.accCodeSupEnter = accCodeSupEnter;
    }

    public String getSupObjCodeEnter() {
        return supObjCodeEnter;
    }

    public void setSupObjCodeEnter(String supObjCodeEnter) {
        this.supObjCodeEnter = supObjCodeEnter;
    }

    public Double getOutAmount() {
        return outAmount;
    }

    public void setOutAmount(Double outAmount) {
        this.outAmount = outAmount;
    }
}
