/*
 * Carries a cash flow movement with both amounts. CashFlowBook adds crAmount when drCr is true and
 * drAmount otherwise, so only one of the two counts for each movement.
 */
package site.diteng.common.accounting.services.book.data;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.book.IBookData;

/**
 * 一笔现金流量发生额：现金流量项目、借方金额、贷方金额
 */
public class CashFlowData implements IBookData {
    private Datetime tbDate;
    private String cashCode;
    /**
     * true selects the credit amount.
     */
    private boolean drCr;
    private double drAmount;
    private double crAmount;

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

    public String getCashCode() {
        return cashCode;
    }

    public void setCashCode(String cashCode) {
        this.cashCode = cashCode;
    }

    public boolean getDrCr() {
        return drCr;
    }

    public void setDrCr(boolean drCr) {
        this.drCr = drCr;
    }

    public double getDrAmount() {
        return drAmount;
    }

    public void setDrAmount(double drAmount) {
        this.drAmount = drAmount;
    }

    public double getCrAmount() {
        return crAmount;
    }

    public void setCrAmount(double crAmount) {
        this.crAmount = crAmount;
    }

    /**
     * Passes only with a date and a non-empty cash code; the amounts are not checked.
     */
    @Override
    public boolean check() {
        return tbDate != null && !Utils.isEmpty(cashCode);
    }
}
