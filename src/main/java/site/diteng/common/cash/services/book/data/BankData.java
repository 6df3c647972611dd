/*
 * Carries one movement for BankBook: a date, an account code, in and out amounts, a local-currency
 * change and an optional end rate.
 */
package site.diteng.common.cash.services.book.data;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.book.IBookData;

/**
 * A movement of a bank or cash account (BankCode_ holds the account's name): money in, money out,
 * the change of its local-currency balance, and the exchange rate at the end.
 */
public class BankData implements IBookData {
    private Datetime date;
    private String bankCode;
    private double inAmount;
    private double outAmount;
    /**
     * BankBook adds this value to the stored local closing balance, so it is a change rather than
     * a final balance.
     */
    private double localEndAmount;
    /**
     * Boxed so that null can mean no rate; BankBook treats null and zero alike and keeps the rate
     * already stored.
     */
    private Double endExRate;

    @Override
    public Datetime getDate() {
        return date;
    }

    public void setDate(Datetime date) {
        this.date = date;
    }

    @Override
    public boolean check() {
        // Only the date and account code are required. The amounts are not checked, so zero or
        // negative values pass.
        return date != null && !Utils.isEmpty(bankCode);
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public double getInAmount() {
        return inAmount;
    }

    public void setInAmount(double inAmount) {
        this.inAmount = inAmount;
    }

    public double getOutAmount() {
        return outAmount;
    }

    public void setOutAmount(double outAmount) {
        this.outAmount = outAmount;
    }

    public double getLocalEndAmount() {
        return localEndAmount;
    }

    public void setLocalEndAmount(double localEndAmount) {
        this.localEndAmount = localEndAmount;
    }

    public Double getEndExRate() {
        return endExRate;
    }

    public void setEndExRate(Double endExRate) {
        this.endExRate = endExRate;
    }

    @Override
    public String toString() {
        // endExRate is not included in the text.
        return String.format("BankData[%s %s in %s out %s local %s]", date, bankCode, inAmount, outAmount,
                localEndAmount);
    }
}
