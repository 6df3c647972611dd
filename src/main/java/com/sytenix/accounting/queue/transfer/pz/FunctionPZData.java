/*
 * Carries the values an asset change document passes to voucher generation, on top of the fields
 * inherited from FunctionData. It holds account codes for the debit and credit sides or for a
 * single account, department object codes from before and after a move, and two amounts. Each
 * field's @Data annotation gives its display description. Every getter and setter is plain and
 * unchecked, so a field stays null until something sets it.
 */
package com.sytenix.accounting.queue.transfer.pz;

import site.diteng.common.accounting.queue.transfer.Data;
import site.diteng.common.accounting.queue.transfer.FunctionData;

public class FunctionPZData extends FunctionData {
    /**
     * Only the department adjustment path fills accCode, taking it from the first matching share
     * detail row.
     */
    @Data(describe = "会计科目")
    private String accCode;
    @Data(describe = "借方科目")
    private String drAccCode;
    @Data(describe = "贷方科目")
    private String crAccCode;
    @Data(describe = "变动前对象代码")
    private String beforeObjCode;
    @Data(describe = "变动后对象代码")
    private String afterObjCode;
    /**
     * In a department adjustment, outAmount holds the share total of the asset on the current body
     * row; on every other path it stays 0.
     */
    @Data(describe = "金额")
    private Double outAmount;
    /**
     * totalAmount is copied from the header's t_ori_amount_, and both template lines post this
     * amount.
     */
    @Data(describe = "发生总额")
    private Double totalAmount;

    public String getAccCode() {
        return accCode;
    }

    public void setAccCode(String accCode) {
        this.accCode = accCode;
    }

    public String getDrAccCode() {
        return drAccCode;
    }

    public void setDrAccCode(String drAccCode) {
        this.drAccCode = drAccCode;
    }

    public String getCrAccCode() {
        return crAccCode;
    }

    public void setCrAccCode(String crAccCode) {
        this.crAccCode = crAccCode;
    }

    public String getBeforeObjCode() {
        return beforeObjCode;
    }

    public void setBeforeObjCode(String beforeObjCode) {
        this.beforeObjCode = beforeObjCode;
    }

    public String getAfterObjCode() {
        return afterObjCode;
    }

    public void setAfterObjCode(String afterObjCode) {
        this.afterObjCode = afterObjCode;
    }

    public Double getOutAmount() {
        return outAmount;
    }

    public void setOutAmount(Double outAmount) {
        this.outAmount = outAmount;
    }

    public Double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(Double totalAmount) {
        this.totalAmount = totalAmount;
    }

}
