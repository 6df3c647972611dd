/*
 * Message payload that carries a document date range, an array of document strings and a TBType
 * through the queue, built either empty (for filling through setters) or through the full
 * constructor.
 */
package com.sytenix.accounting.queue.data;

import cn.cerc.db.core.FastDate;
import cn.cerc.mis.queue.CustomMessageData;

import site.diteng.common.admin.other.TBType;

public class HistoryTBCarryEntity extends CustomMessageData {
    private FastDate tb_date_from;
    private FastDate tb_date_to;
    /**
     * The constructor and setTbs store the caller's array reference as is, so later changes to
     * that array show through getTbs.
     */
    private String[] tbs;
    private TBType tbType;

    public HistoryTBCarryEntity() {

    }

    public HistoryTBCarryEntity(FastDate tb_date_from, FastDate tb_date_to, String[] tbs, TBType tbType) {
        this.tb_date_from = tb_date_from;
        this.tb_date_to = tb_date_to;
        this.tbs = tbs;
        this.tbType = tbType;
    }

    public FastDate getTb_date_from() {
        return tb_date_from;
    }

    public void setTb_date_from(FastDate tb_date_from) {
        this.tb_date_from = tb_date_from;
    }

    public FastDate getTb_date_to() {
        return tb_date_to;
    }

    public void setTb_date_to(FastDate tb_date_to) {
        this.tb_date_to = tb_date_to;
    }

    public String[] getTbs() {
        return tbs;
    }

    public void setTbs(String[] tbs) {
        this.tbs = tbs;
    }

    public TBType getTbType() {
        return tbType;
    }

    public void setTbType(TBType tbType) {
        this.tbType = tbType;
    }
}
