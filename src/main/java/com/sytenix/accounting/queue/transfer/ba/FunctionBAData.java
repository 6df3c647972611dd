/*
 * Carries the values a BA document adds on top of FunctionData: a counter account, an item code, a
 * material cost code and a material amount. QueueAccSourceBA_Default.getFields reports this
 * class's field descriptions.
 */
package com.sytenix.accounting.queue.transfer.ba;

import site.diteng.common.accounting.queue.transfer.Data;
import site.diteng.common.accounting.queue.transfer.FunctionData;

public class FunctionBAData extends FunctionData {
    @Data(describe = "对方科目")
    private String accCodeOffset;
    @Data(describe = "项目代码")
    private String itemCode;
    private Integer material_code_;
    @Data(describe = "材料金额")
    private Double materialAmount;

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

    public Integer getMaterial_code_() {
        return material_code_;
    }

    public void setMaterial_code_(Integer material_code_) {
        this.material_code_ = material_code_;
    }

    public Double getMaterialAmount() {
        return materialAmount;
    }

    public void setMaterialAmount(Double materialAmount) {
        this.materialAmount = materialAmount;
    }
}
