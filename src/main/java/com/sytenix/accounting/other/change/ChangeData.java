/*
 * Mutable holder for one change request. ChangeFactory.init fills every field from the request row
 * and parses the newData and oldData JSON strings into the two DataRows.
 */
package com.sytenix.accounting.other.change;

import cn.cerc.db.core.DataRow;

public class ChangeData {
    /**
     * Set by ChangeFactory.init from the request row's tbNo key.
     */
    private String tbNo;
    private String tb;
    /**
     * Integer wrapper, so it reads null rather than zero when unset.
     */
    private Integer it;
    private String changeReason;
    /**
     * Parsed from the request's oldData JSON; headInNew holds the newData counterpart.
     */
    private DataRow headInOld;
    private DataRow headInNew;
    /**
     * Set by init from the request's type key.
     */
    private Integer type;

    public String getTbNo() {
        return tbNo;
    }

    public void setTbNo(String tbNo) {
        this.tbNo = tbNo;
    }

    public String getTb() {
        return tb;
    }

    public void setTb(String tb) {
        this.tb = tb;
    }

    public String getChangeReason() {
        return changeReason;
    }

    public void setChangeReason(String changeReason) {
        this.changeReason = changeReason;
    }

    public DataRow getHeadInOld() {
        return headInOld;
    }

    public void setHeadInOld(DataRow headInOld) {
        this.headInOld = headInOld;
    }

    public DataRow getHeadInNew() {
        return headInNew;
    }

    public void setHeadInNew(DataRow headInNew) {
        this.headInNew = headInNew;
    }

    public Integer getIt() {
        return it;
    }

    public void setIt(Integer it) {
        this.it = it;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
