/*
 * Message payload pairing a year-month string with an integer level. The empty constructor leaves
 * ym null and level zero, so both must come from the setters before use.
 */
package com.sytenix.trade.queue.data;

import cn.cerc.mis.queue.CustomMessageData;

public class StandardCostCalData extends CustomMessageData {
    private String ym;
    private int level;

    public StandardCostCalData(){}

    public StandardCostCalData(String ym, int level) {
        this.ym = ym;
        this.level = level;
    }

    public String getYm() {
        return ym;
    }

    public void setYm(String ym) {
        this.ym = ym;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
