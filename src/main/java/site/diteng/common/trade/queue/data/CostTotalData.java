package site.diteng.common.trade.queue.data;

import cn.cerc.mis.queue.CustomMessageData;

/**
 * Message of the monthly trade cost run: the month, and whether the run was started by the system
 * (auto, no message to the user) or by the user from the cost summary page.
 */
public class CostTotalData extends CustomMessageData {
    private String ym;
    private boolean auto;

    public CostTotalData() {
    }

    public CostTotalData(String ym, boolean auto) {
        this.ym = ym;
        this.auto = auto;
    }

    public String getYm() {
        return ym;
    }

    public void setYm(String ym) {
        this.ym = ym;
    }

    public boolean isAuto() {
        return auto;
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }
}
