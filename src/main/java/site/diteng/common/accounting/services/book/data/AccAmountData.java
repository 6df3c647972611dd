/*
 * Holds the fields that every account movement shares. AccAmountBook reads them for the general
 * ledger and the detail ledgers, and subclasses add their own code and tighten check.
 */
package site.diteng.common.accounting.services.book.data;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.book.IBookData;

/**
 * 一笔科目发生额：日期、科目、借贷方向、金额、凭证类别; the general ledger and the detail ledgers (by
 * item, object or cash flow item) each take their own kind of it.
 */
public abstract class AccAmountData implements IBookData {
    private Datetime tbDate;
    private String accCode;
    private boolean drcr;
    private double amount;
    private int accType;

    /**
     * The book date is the voucher date tbDate, the same value that getTbDate returns.
     */
    @Override
    public Datetime getDate() {
        return tbDate;
    }

    public Datetime getTbDate() {
        return tbDate;
    }

    public void setTbDate(Datetime tbDate) {
        this.tbDate = tbDate;
    }

    public String getAccCode() {
        return accCode;
    }

    public void setAccCode(String accCode) {
        this.accCode = accCode;
    }

    public boolean getDrcr() {
        return drcr;
    }

    public void setDrcr(boolean drcr) {
        this.drcr = drcr;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public int getAccType() {
        return accType;
    }

    public void setAccType(int accType) {
        this.accType = accType;
    }

    /**
     * A movement passes only with a date and a non-empty account code; subclasses add their own
     * requirement on top of this.
     */
    @Override
    public boolean check() {
        return tbDate != null && !Utils.isEmpty(accCode);
    }
}
