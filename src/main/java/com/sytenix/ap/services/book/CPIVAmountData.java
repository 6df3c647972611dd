/*
 * Carries one supplier's invoice amounts for a single document date into the invoice book. The
 * added and finished amounts default to zero. An empty supplier code is stored as a localized
 * "(空)" marker, and a future date is clamped to the current time.
 */
package com.sytenix.ap.services.book;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.book.IBookData;

/**
 * 发票进销数据
 */
@LastModified(name = "陈明", date = "2023-11-02")
public class CPIVAmountData implements IBookData {

    // 单据日期
    private Datetime date;
    // 供应商代码
    private String objCode;
    // 已开发票金额
    private double addAmount = 0.0;
    // 发票完成金额
    private double finishAmount = 0.0;

    @Override
    public Datetime getDate() {
        return date;
    }

    @Override
    public boolean check() {
        // Because the setter replaces an empty string, this fails only for a code that was never
        // set or was set to null.
        return this.objCode != null && !"".equals(this.objCode);
    }

    public String getObjCode() {
        return objCode;
    }

    public void setObjCode(String objCode) {
        // An empty code becomes a visible marker, so such items still pass check and get grouped
        // together.
        if ("".equals(objCode)) {
            this.objCode = Lang.as("(空)");
        } else {
            this.objCode = objCode;
        }
    }

    /**
     * date must not be null, because compareTo is called on it; a date later than now is replaced
     * with the current time.
     */
    public void setDate(Datetime date) {
        // 防止未来日期的数据进入
        if (date.compareTo(new Datetime()) > 0)
            date = new Datetime();
        this.date = date;
    }

    public double getAddAmount() {
        return addAmount;
    }

    public void setAddAmount(double addAmount) {
        this.addAmount = addAmount;
    }

    public double getFinishAmount() {
        return finishAmount;
    }

    public void setFinishAmount(double finishAmount) {
        this.finishAmount = finishAmount;
    }

}
