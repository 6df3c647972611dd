/*
 * Adds the item code, which ItemAccBook uses as the row code.
 */
package site.diteng.common.accounting.services.book.data;

import cn.cerc.db.core.Utils;

/**
 * 一笔科目发生额（项目明细账）
 */
public class ItemAccData extends AccAmountData {
    private String itemCode;

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    /**
     * Also fails when itemCode is null or empty.
     */
    @Override
    public boolean check() {
        return super.check() && !Utils.isEmpty(itemCode);
    }
}
