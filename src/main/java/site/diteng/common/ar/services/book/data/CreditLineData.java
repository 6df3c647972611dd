/*
 * Holds the date, customer code and amount of one change to a customer's used credit line. setDate
 * pulls a future date back to now, and check accepts the movement only when it has a date and a
 * non-empty customer code.
 */
package site.diteng.common.ar.services.book.data;

import cn.cerc.db.core.Datetime;
import cn.cerc.mis.book.IBookData;

/**
 * One movement of a customer's used credit line.
 */
public class CreditLineData implements IBookData {
    private Datetime date;
    private String cusCode;
    private double amount;

    @Override
    public Datetime getDate() {
        return date;
    }

    /** A future date is taken as now. */
    public void setDate(Datetime date) {
        if (date != null && date.compareTo(new Datetime()) > 0)
            date = new Datetime();
        this.date = date;
    }

    @Override
    public boolean check() {
        // An empty customer code fails just as null does; the amount is not checked, so a zero
        // movement passes.
        return date != null && cusCode != null && !"".equals(cusCode);
    }

    public String getCusCode() {
        return cusCode;
    }

    public void setCusCode(String cusCode) {
        this.cusCode = cusCode;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

}
