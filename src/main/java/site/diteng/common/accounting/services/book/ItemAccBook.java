/*
 * Keeps AccAmountBook balances per item code and account in ac_accounting_amount, with lower-case
 * field names and both the code_ and profit columns.
 */
package site.diteng.common.accounting.services.book;

import cn.cerc.mis.book.IBookData;

import site.diteng.common.accounting.services.book.data.ItemAccData;

/**
 * 核算项目科目余额账（ac_accounting_amount）：每月每项目、科目的期初、借方、贷方、损益、期末金额
 */
public class ItemAccBook extends AccAmountBook {

    @Override
    protected String table() {
        return "ac_accounting_amount";
    }


    @Override
    protected String field(String name) {
        return SmallField.of(name);
    }

    @Override
    protected Movement movement(IBookData data) {
        // Only ItemAccData is taken, and its item code becomes the row's code_.
        if (!(data instanceof ItemAccData item))
            return null;
        return new Movement(item.getItemCode(), item.getAccCode(), item.getDrcr(), item.getAmount(), item.getAccType());
    }
}
