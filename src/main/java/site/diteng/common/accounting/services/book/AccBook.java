package site.diteng.common.accounting.services.book;

import cn.cerc.mis.book.IBookData;

import site.diteng.common.accounting.services.book.data.AccData;

/**
 * 科目余额总账（AC_Amount2）：每月每科目的期初、借方、贷方、损益、期末金额
 */
public class AccBook extends AccAmountBook {

    @Override
    protected String table() {
        return "AC_Amount2";
    }

    @Override
    protected boolean hasCode() {
        return false;
    }

    @Override
    protected String field(String name) {
        return name;
    }

    @Override
    protected Movement movement(IBookData data) {
        if (!(data instanceof AccData item))
            return null;
        return new Movement("", item.getAccCode(), item.getDrcr(), item.getAmount(), item.getAccType());
    }
}
