/*
 * Keeps AccAmountBook balances per cash flow item and account in ac_accounting_cash_amount, with
 * lower-case field names and no profit column.
 */
package site.diteng.common.accounting.services.book;

import cn.cerc.mis.book.IBookData;

import site.diteng.common.accounting.services.book.data.CashAccData;

/**
 * 现金流量项目科目余额账（ac_accounting_cash_amount）：每月每现金流量项目、科目的期初、借方、贷方、期末金额
 */
public class CashAccBook extends AccAmountBook {

    @Override
    protected String table() {
        return "ac_accounting_cash_amount";
    }

    @Override
    protected boolean hasProfit() {
        return false;
    }

    @Override
    protected String field(String name) {
        return SmallField.of(name);
    }

    @Override
    protected Movement movement(IBookData data) {
        if (!(data instanceof CashAccData item))
            return null;
        // accType -1 matches no voucher type, and this table does not store profit anyway.
        return new Movement(item.getCashCode(), item.getAccCode(), item.getDrcr(), item.getAmount(), -1);
    }
}
