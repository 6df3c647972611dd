/*
 * Message payload for a year-month, a level and a maximum level, plus an optional part code. Only
 * the part code has a setter, so ym, level and maxLevel can only be set by the three-argument
 * constructor; the empty constructor leaves them null or zero.
 */
package com.sytenix.trade.queue.data;

import cn.cerc.db.core.LastModified;
import cn.cerc.mis.queue.CustomMessageData;

@LastModified(name = "张三", date = "2024-01-10")
public class StockCostTotalData extends CustomMessageData {
    private String ym;
    // 物料编号
    private String partCode;
    // 阶级
    private int level;
    private int maxLevel;

    public StockCostTotalData() {
    }

    public StockCostTotalData(String ym, int level, int maxLevel) {
        this.ym = ym;
        this.level = level;
        this.maxLevel = maxLevel;
    }

    public String getYm() {
        return ym;
    }

    public int getLevel() {
        return level;
    }


    public int getMaxLevel() {
        return maxLevel;
    }


    public String getPartCode() {
        return partCode;
    }

    public void setPartCode(String partCode) {
        this.partCode = partCode;
    }
}
