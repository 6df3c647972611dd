package com.sytenix.ap.queue.data;

import cn.cerc.mis.queue.CustomMessageData;

/**
 * Queue message holding one document number `tbNo`; it adds no validation, so `validate()` is the
 * inherited check alone.
 */
public class APCashApplyData extends CustomMessageData {
    private String tbNo;

    public APCashApplyData() {
    }

    public APCashApplyData(String tbNo) {
        this.tbNo = tbNo;
    }

    public String getTbNo() {
        return tbNo;
    }

    public void setTbNo(String tbNo) {
        this.tbNo = tbNo;
    }
}
