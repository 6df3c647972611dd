package site.diteng.common.accounting.services.book.data;

import cn.cerc.db.core.Datetime;
import cn.cerc.mis.book.IBookData;

/**
 * One AR movement summed by customer type (cusinfo.ObjType_) in a currency: the bill amount moves the
 * balance, the difference and adjustment are kept by kind.
 */
public class ObjTypeAmountData implements IBookData {
    private Datetime date;
    private String objType;
    private String currency;
    private double diffAmount;
    private double adjAmount;
    private double billAmount;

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
        return date != null && objType != null && !"".equals(objType);
    }

    public String getObjType() {
        return objType;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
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

    public double getBillAmount() {
        return billAmount;
    }

    public void setBillAmount(double billAmount) {
        this.billAmount = billAmount;
    }
}
