/*
 * Holds the figures a completion-receipt source hands to voucher generation: the inherited
 * FunctionData fields plus an offset account, an item code, three cost amounts and three integer
 * cost codes. QueueAccSourceAD_Default fills one instance per document in functionData, and its
 * getFields lists descriptions from a fresh instance.
 */
package com.sytenix.accounting.queue.transfer.ad;

import site.diteng.common.accounting.queue.transfer.Data;
import site.diteng.common.accounting.queue.transfer.FunctionData;

public class FunctionADData extends FunctionData {

    @Data(describe = "对方科目")
    private String accCodeOffset;

    @Data(describe = "项目代码")
    private String itemCode;

    private Integer material_code_; // 材料费用
    private Integer work_code_; // 人工费用
    private Integer make_code_; // 制造费用

    /**
     * Boxed Doubles stay null until set; the AD source always sets all three, using 0 when the
     * document has no cost rows.
     */
    @Data(describe = "材料金额")
    private Double materialAmount;
    @Data(describe = "人工费用")
    private Double workAmount;
    @Data(describe = "制造金额")
    private Double makeAmount;


    public String getAccCodeOffset() {
        return accCodeOffset;
    }

    public void setAccCodeOffset(String accCodeOffset) {
        this.accCodeOffset = accCodeOffset;
    }

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public Double getMaterialAmount() {
        return materialAmount;
    }

    public void setMaterialAmount(Double materialAmount) {
        this.materialAmount = materialAmount;
    }

    public Double getWorkAmount() {
        return workAmount;
    }

    public void setWorkAmount(Double workAmount) {
        this.workAmount = workAmount;
    }

    public Double getMakeAmount() {
        return makeAmount;
    }

    public void setMakeAmount(Double makeAmount) {
        this.makeAmount = makeAmount;
    }

    public Integer getMaterial_code_() {
        return material_code_;
    }

    public void setMaterial_code_(Integer material_code_) {
        this.material_code_ = material_code_;
    }

    public Integer getWork_code_() {
        return work_code_;
    }

    public void setWork_code_(Integer work_code_) {
        this.work_code_ = work_code_;
    }

    public Integer getMake_code_() {
        return make_code_;
    }

    public void setMake_code_(Integer make_code_) {
        this.make_code_ = make_code_;
    }
}
