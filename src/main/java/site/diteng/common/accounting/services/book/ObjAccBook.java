/*
 * Keeps AccAmountBook balances per object code and account in ac_accounting_obj_amount, with
 * lower-case field names and the inherited code_ and profit columns.
 */
package site.diteng.common.accounting.services.book;

import cn.cerc.mis.book.IBookData;

import site.diteng.common.accounting.services.book.data.ObjAccData;

/**
 * 往来对象科目余额账（ac_accounting_obj_amount）：每月每对象、科目的期初、借方、贷方、期末金额
 */
public class ObjAccBook extends AccAmountBook {

    @Override
    protected String table() {
        return "ac_accounting_obj_amount";
    }


    @Override
    protected String field(String name) {
        return SmallField.of(name);
    }

    @Override
    protected Movement movement(IBookData data) {
        // Only ObjAccData is taken, and its object code becomes the row's code_.
        if (!(data instanceof ObjAccData item))
            return null;
        return new Movement(item.getObjCode(), item.getAccCode(), item.getDrcr(), item.getAmount(), item.getAccType());
    }
}
