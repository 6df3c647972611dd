package site.diteng.common.ap.services.book.data;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.book.IBookData;

/**
 * A movement of a supplier's payable in a currency: added (purchases), paid back, added or taken
 * back through statements and offsets, billed, adjusted, differences, tax and invoiced amounts.
 */
public class APAmountData implements IBookData {
    private Datetime date;
    private String objCode;
    private String currency;
    private double billAmount;
    private double addAmount;
    private double backAmount;
    private double addCrCpAmount;
    private double backCrCpAmount;
    private double diffAmount;
    private double adjAmount;
    private double taxAmount;
    private double ivAmount;

    @Override
    public Datetime getDate() {
        return date;
    }

    public void setDate(Datetime date) {
        this.date = date;
    }

    @Override
    public boolean check() {
        return date != null && !Utils.isEmpty(objCode);
    }

    public String getObjCode() {
        return objCode;
    }

    public void setObjCode(String objCode) {
        this.objCode = objCode;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public double getBillAmount() {
        return billAmount;
    }

    public void setBillAmount(double billAmount) {
        this.billAmount = billAmount;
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

    public double getIvAmount() {
        return ivAmount;
    }

    public void setIvAmount(double ivAmount) {
        this.ivAmount = ivAmount;
    }

    @Override
    public String toString() {
        return String.format("APAmountData[%s %s %s add %s back %s]", date, objCode, currency, addAmount, backAmount);
    }
}
