/*
 * Holds the date, currency and nine amounts of one balance movement as plain fields, with no link
 * between them in code. The only logic is setDate, which keeps a movement from being dated ahead
 * of the moment it is built. check from IBookData is left to each subclass; ARAmountData and
 * VipAmountData require a date and a non-empty customer code. Every amount starts at 0.0, so a
 * source that sets only some kinds leaves the rest at zero.
 */
package site.diteng.common.ar.services.book.data;

import cn.cerc.db.core.Datetime;
import cn.cerc.mis.book.IBookData;

/**
 * The amounts of one movement of a balance (AP, AR, member card) in a currency: the bill amount moves the
 * balance, the other amounts are kept by kind; the subclass names whose balance it is.
 */
public abstract class AmountData implements IBookData {
    /**
     * Null until setDate is called, and the subclasses' check treats a null date as invalid.
     */
    private Datetime date;
    private String currency;
    private double addAmount;
    private double backAmount;
    private double addCrCpAmount;
    private double backCrCpAmount;
    private double diffAmount;
    private double adjAmount;
    private double taxAmount;
    private double billAmount;
    private double ivAmount;

    @Override
    public Datetime getDate() {
        return date;
    }

    /** A future date is taken as now. */
    public void setDate(Datetime date) {
        // A new Datetime is taken at each call, so the limit is the clock at that moment. For
        // example, a date one day ahead is stored as now, while a past date or null is stored as
        // given.
        if (date != null && date.compareTo(new Datetime()) > 0)
            date = new Datetime();
        this.date = date;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public double getAddAmount() {
        return addAmount;
    }

    public void setAddAmount(double addAmount) {
        this.addAmount = addAmount;
    }

    public double getBackAmount() {
        return backAmount;
    }

    public void setBackAmount(double backAmount) {
        this.backAmount = backAmount;
    }

    public double getAddCrCpAmount() {
        return addCrCpAmount;
    }

    public void setAddCrCpAmount(double addCrCpAmount) {
        this.addCrCpAmount = addCrCpAmount;
    }

    public double getBackCrCpAmount() {
        return backCrCpAmount;
    }

    public void setBackCrCpAmount(double backCrCpAmount) {
        this.backCrCpAmount = backCrCpAmount;
    }

    public double getDiffAmount() {
        return diffAmount;
    }

    public void setDiffAmount(double diffAmount) {
        this.diffAmount = diffAmount;
    }

    public double getAdjAmount() {
        return adjAmount;
    }

    public void setAdjAmount(double adjAmount) {
        this.adjAmount = adjAmount;
    }

    public double getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(double taxAmount) {
        this.taxAmount = taxAmount;
    }

    public double getBillAmount() {
        return billAmount;
    }

    public void setBillAmount(double billAmount) {
        this.billAmount = billAmount;
    }

    public double getIvAmount() {
        return ivAmount;
    }

    public void setIvAmount(double ivAmount) {
        this.ivAmount = ivAmount;
    }

}
