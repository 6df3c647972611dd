/*
 * A plain holder for one document line passed between the cost calculators. getDetailData fills a
 * list of these, and calCostPrice reads them back to write shift-cost rows. Apart from setTbDate,
 * every setter stores its value as given.
 */
package site.diteng.common.trade.queue.data;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;

/**
 * One document line handed to a cost calculator: what came in (type true) or went out (type false),
 * how many and at what unit price without tax.
 */
public class CalCostPriceData {
    private String tb;
    private FastDate tbDate;
    private String tbNo;
    private int it;
    private boolean type;
    private String objCode;
    private String partCode;
    private String cwCode;
    private double num;
    private double oriup;
    private String salesCode;

    public String getTb() {
        return tb;
    }

    public void setTb(String tb) {
        this.tb = tb;
    }

    public FastDate getTbDate() {
        return tbDate;
    }

    /**
     * The setter takes a Datetime, but only its date part is kept as a FastDate, so getTbDate
     * returns a FastDate. The time of day is dropped, and a null argument leaves the field null.
     */
    public void setTbDate(Datetime tbDate) {
        this.tbDate = tbDate == null ? null : tbDate.toFastDate();
    }

    public String getTbNo() {
        return tbNo;
    }

    public void setTbNo(String tbNo) {
        this.tbNo = tbNo;
    }

    public int getIt() {
        return it;
    }

    public void setIt(int it) {
        this.it = it;
    }

    public boolean isType() {
        return type;
    }

    public void setType(boolean type) {
        this.type = type;
    }

    public String getObjCode() {
        return objCode;
    }

    public void setObjCode(String objCode) {
        this.objCode = objCode;
    }

    public String getPartCode() {
        return partCode;
    }

    public void setPartCode(String partCode) {
        this.partCode = partCode;
    }

    public String getCwCode() {
        return cwCode;
    }

    public void setCwCode(String cwCode) {
        this.cwCode = cwCode;
    }

    public double getNum() {
        return num;
    }

    public void setNum(double num) {
        this.num = num;
    }

    public double getOriup() {
        return oriup;
    }

    public void setOriup(double oriup) {
        this.oriup = oriup;
    }

    public String getSalesCode() {
        return salesCode;
    }

    public void setSalesCode(String salesCode) {
        this.salesCode = salesCode;
    }
}
