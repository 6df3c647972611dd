package com.sytenix.ar.queue.data;

/**
 * Where one source document of a customer change went: the document it was on, the document and
 * line it moved to, and the receipt/payment number linked to it.
 */
public class OldChangeNew {
    private String oldValue;
    private String newValue;
    private int newIt;
    private String arApValue;

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public int getNewIt() {
        return newIt;
    }

    public void setNewIt(int newIt) {
        this.newIt = newIt;
    }

    public String getArApValue() {
        return arApValue;
    }

    public void setArApValue(String arApValue) {
        this.arApValue = arApValue;
    }
}
