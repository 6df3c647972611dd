/*
 * Mutable holder for one cost-calculation entry: cost month, department, order number and line,
 * quantity made, part code and the order line's finish status. It performs no validation, and
 * every field stays null until its setter is called.
 */
package com.sytenix.cost.queue;

import site.diteng.common.ord.entity.OrdBodyEntity;

public class CostCalData {
    private String ym;
    private String deptCode;
    private String ordNo;
    /**
     * Boxed types let an unset line number or quantity remain null. Callers that unbox them must
     * check for null first, or they get a NullPointerException.
     */
    private Integer ordIt;
    private Double makeNum;
    private String partCode;
    /**
     * Uses the finish-status enum nested in OrdBodyEntity, so values match those kept on order
     * body rows.
     */
    private OrdBodyEntity.MKFinishEnum mkFinish;

    public String getYm() {
        return ym;
    }

    public void setYm(String ym) {
        this.ym = ym;
    }

    public String getDeptCode() {
        return deptCode;
    }

    public void setDeptCode(String deptCode) {
        this.deptCode = deptCode;
    }

    public String getOrdNo() {
        return ordNo;
    }

    public void setOrdNo(String ordNo) {
        this.ordNo = ordNo;
    }

    public Integer getOrdIt() {
        return ordIt;
    }

    public void setOrdIt(Integer ordIt) {
        this.ordIt = ordIt;
    }

    public Double getMakeNum() {
        return makeNum;
    }

    public void setMakeNum(Double makeNum) {
        this.makeNum = makeNum;
    }

    public String getPartCode() {
        return partCode;
    }

    public void setPartCode(String partCode) {
        this.partCode = partCode;
    }

    public OrdBodyEntity.MKFinishEnum getMkFinish() {
        return mkFinish;
    }

    public void setMkFinish(OrdBodyEntity.MKFinishEnum mkFinish) {
        this.mkFinish = mkFinish;
    }
}
