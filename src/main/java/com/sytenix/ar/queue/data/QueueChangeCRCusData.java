/*
 * Queue message payload for a change request on a CR document. It carries the CR number and date,
 * a customer code and a target customer code, a change date, a reason and a list of linked
 * documents. It does not override validate, so the inherited check is the only validation applied.
 * It is consumed through the check and changeSrc calls of the execute interface.
 */
package com.sytenix.ar.queue.data;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.queue.CustomMessageData;

import java.util.List;

import site.diteng.common.admin.other.TBType;

@LastModified(main = "张三", name = "张三", date = "2024-04-16")
public class QueueChangeCRCusData extends CustomMessageData {

    private String crNo;
    private FastDate crDate;
    private String cusCode;
    private String targetCusCode;
    private FastDate changeDate;
    private String reason;
    /**
     * Stays null until setTcNos is called. The getter returns the stored reference, so callers
     * that change the returned list change this message.
     */
    private List<TcNoEntity> tcNos;

    /**
     * One linked-document entry: a boxed sequence number that may be null, the document number and
     * its TBType.
     */
    public static class TcNoEntity {
        private Integer it;
        private String tcNo;
        private TBType tb;

        public Integer getIt() {
            return it;
        }

        public void setIt(Integer it) {
            this.it = it;
        }

        public String getTcNo() {
            return tcNo;
        }

        public void setTcNo(String tcNo) {
            this.tcNo = tcNo;
        }

        public TBType getTb() {
            return tb;
        }

        public void setTb(TBType tb) {
            this.tb = tb;
        }
    }


    public String getCrNo() {
        return crNo;
    }

    public void setCrNo(String crNo) {
        this.crNo = crNo;
    }

    public FastDate getCrDate() {
        return crDate;
    }

    public void setCrDate(FastDate crDate) {
        this.crDate = crDate;
    }

    public String getCusCode() {
        return cusCode;
    }

    public void setCusCode(String cusCode) {
        this.cusCode = cusCode;
    }

    public List<TcNoEntity> getTcNos() {
        return tcNos;
    }

    public void setTcNos(List<TcNoEntity> tcNos) {
        this.tcNos = tcNos;
    }

    public FastDate getChangeDate() {
        return changeDate;
    }

    public void setChangeDate(FastDate changeDate) {
        this.changeDate = changeDate;
    }

    public String getTargetCusCode() {
        return targetCusCode;
    }

    public void setTargetCusCode(String targetCusCode) {
        this.targetCusCode = targetCusCode;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
