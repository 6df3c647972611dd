package site.diteng.common.trade.queue.data;

import cn.cerc.mis.queue.CustomMessageData;

/**
 * Message of the moving-cost update of one document: its number, and its new status (1 confirmed,
 * any other value taken back).
 */
public class CostPriceData extends CustomMessageData {
    private String tbNo;
    private int status;

    public CostPriceData() {
    }

    public CostPriceData(String tbNo, int status) {
        this.tbNo = tbNo;
        this.status = status;
    }

    public String getTbNo() {
        return tbNo;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public boolean validate() {
        return tbNo != null && tbNo.length() > 2;
    }
}
