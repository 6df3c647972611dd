/*
 * Message payload holding one start date. The no-argument constructor leaves the date null until
 * setStartDate is called, and the other constructor sets it directly.
 */
package com.sytenix.trade.queue.data;

import cn.cerc.db.core.Datetime;
import cn.cerc.mis.queue.CustomMessageData;

public class CalHistoryCostData extends CustomMessageData {
    private Datetime startDate;

    public CalHistoryCostData() {
    }

    public CalHistoryCostData(Datetime startDate) {
        this.startDate = startDate;
    }

    public Datetime getStartDate() {
        return startDate;
    }

    public void setStartDate(Datetime startDate) {
        this.startDate = startDate;
    }
}
