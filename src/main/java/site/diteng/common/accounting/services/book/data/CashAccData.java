package site.diteng.common.accounting.services.book.data;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.book.IBookData;

/**
 * 一笔科目发生额（现金流量项目明细账）
 */
public class CashAccData implements IBookData {
    private Datetime tbDate;
    private String accCode;
    private String cashCode;
    private boolean drcr;
    private double amount;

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

    public String getCashCode() {
        return cashCode;
    }

    public void setCashCode(String cashCode) {
        this.cashCode = cashCode;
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

    @Override
    public boolean check() {
        return tbDate != null && !Utils.isEmpty(accCode) && !Utils.isEmpty(cashCode);
    }
}
