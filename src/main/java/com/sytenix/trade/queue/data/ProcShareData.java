package com.sytenix.trade.queue.data;

import cn.cerc.mis.queue.CustomMessageData;

/**
 * Queue message of the monthly process cost sharing (time, piece and outsourcing): the month only.
 */
public class ProcShareData extends CustomMessageData {
    private String ym;

    public ProcShareData() {
    }

    public ProcShareData(String ym) {
        this.ym = ym;
    }

    public String getYm() {
        return ym;
    }

    public void setYm(String ym) {
        this.ym = ym;
    }
}
