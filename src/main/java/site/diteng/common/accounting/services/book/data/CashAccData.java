/*
 * Adds the cash flow item code, which CashAccBook uses as the row code.
 */
package site.diteng.common.accounting.services.book.data;

import cn.cerc.db.core.Utils;

/**
 * 一笔科目发生额（现金流量项目明细账）
 */
public class CashAccData extends AccAmountData {
    private String cashCode;

    public String getCashCode() {
        return cashCode;
    }

    public void setCashCode(String cashCode) {
        this.cashCode = cashCode;
    }

    /**
     * Also fails when cashCode is null or empty.
     */
    @Override
    public boolean check() {
        return super.check() && !Utils.isEmpty(cashCode);
    }
}
