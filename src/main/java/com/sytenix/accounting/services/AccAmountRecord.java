/*
 * Holds one account's name with its opening and closing amounts; Clear resets all three.
 */
package com.sytenix.accounting.services;

public class AccAmountRecord {
    public String accName;
    public double initAmount = 0;
    public double endAmount = 0;

    public void Clear() {
        this.accName = "";
        this.initAmount = 0;
        this.endAmount = 0;
    }
}
