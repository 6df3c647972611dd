/*
 * Holds one document number and the document type key that ConvertTreatThrowChangeImpl groups it
 * by.
 */
package com.sytenix.ar.services;

public class ConvertTreatThrowRecord {
    private String tbNo;
    private String tb;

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
}
