/*
 * Carries what ProcCostsCal.handle produces for one order line: the process cost detail entity,
 * the total outbound amount and the summed outbound quantity.
 */
package com.sytenix.cost.queue;

import com.sytenix.cost.entity.StockPartDetailEntity;

public class ProcCostCalReturnResult {
    private StockPartDetailEntity detailItem;
    /**
     * outNum equals the detail's In_num_; how outAmount is formed depends on whether the order is
     * closed.
     */
    private Double outAmount;
    private Double outNum;

    public StockPartDetailEntity getDetailItem() {
        return detailItem;
    }

    public void setDetailItem(StockPartDetailEntity detailItem) {
        this.detailItem = detailItem;
    }

    public Double getOutAmount() {
        return outAmount;
    }

    public void setOutAmount(Double outAmount) {
        this.outAmount = outAmount;
    }

    public Double getOutNum() {
        return outNum;
    }

    public void setOutNum(Double outNum) {
        this.outNum = outNum;
    }

}
