/*
 * Holds one book item with an object code, a date and added and finished amounts; check rejects
 * any item whose object code is empty.
 */
package com.sytenix.ar.services.book;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.book.IBookData;

@LastModified(name = "李四", date = "2023-11-03")
public class CRIVAmountData implements IBookData {

    private Datetime date;
    private String objCode;
    private double addAmount = 0, finishAmount = 0;

    @Override
    public Datetime getDate() {
        return date;
    }

    @Override
    public boolean check() {
        if (Utils.isEmpty(objCode)) {
            return false;
        }
        return true;
    }

    public String getObjCode() {
        return objCode;
    }

    public void setObjCode(String objCode) {
        // An empty string is replaced with the translated placeholder from Lang.as, so it passes
        // check; any other value is stored as given.
        if ("".equals(objCode)) {
            this.objCode = Lang.as("(空)");
        } else {
            this.objCode = objCode;
        }
    }

    public void setDate(Datetime date) {
        // 上传时自动将超过今天的时间改为今天
        if (date.compareTo(new Datetime()) > 0) {
            date = new Datetime();
        }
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
