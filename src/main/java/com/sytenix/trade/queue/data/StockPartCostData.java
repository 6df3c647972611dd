/*
 * Message payload carrying a year-month with start and end times. The one-argument constructor
 * sets only ym, and initTime and endTime stay null until their setters run. The empty constructor
 * leaves all three null for later filling.
 */
package com.sytenix.trade.queue.data;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.queue.CustomMessageData;

@LastModified(name = "张三", date = "2023-11-10")
public class StockPartCostData extends CustomMessageData {

    private Datetime initTime;
    private Datetime endTime;
    private String ym;

    public StockPartCostData(String ym) {
        this.ym = ym;
    }

    public StockPartCostData() {

    }

    public Datetime getInitTime() {
        return initTime;
    }

    public void setInitTime(Datetime initTime) {
        this.initTime = initTime;
    }

    public Datetime getEndTime() {
        return endTime;
    }

    public void setEndTime(Datetime endTime) {
        this.endTime = endTime;
    }

    public String getYm() {
        return ym;
    }

    public void setYm(String ym) {
        this.ym = ym;
    }
}
