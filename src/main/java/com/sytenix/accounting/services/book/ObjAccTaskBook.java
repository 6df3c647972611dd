/*
 * Posts to the object-and-account balance book by copying each ObjAccData entry into an
 * ItemAccData and letting the inherited item book do the posting. The only differences from the
 * item book are the table name and an empty code prefix.
 */
package com.sytenix.accounting.services.book;

import cn.cerc.mis.book.IBookData;

import site.diteng.common.accounting.services.book.data.ItemAccData;
import site.diteng.common.accounting.services.book.data.ObjAccData;
import site.diteng.common.admin.other.exception.WorkingException;

/**
 * 往来对象科目余额账簿（ac_accounting_obj_amount）：按对象与科目汇总每月期初、借方、贷方、期末金额；
 * 与项目科目余额账簿同算，对象代码记在 code_
 */
public class ObjAccTaskBook extends ItemAccTaskBook {

    @Override
    public boolean enroll(IBookData bookData, boolean virtual) throws WorkingException {
        // Any other kind of book data is not enrolled here and yields false.
        if (!(bookData instanceof ObjAccData obj)) {
            return false;
        }
        ItemAccData data = new ItemAccData();
        data.setTbDate(obj.getTbDate());
        data.setAccCode(obj.getAccCode());
        // The object code fills the item-code slot, so it lands where the item book keeps its item
        // code.
        data.setItemCode(obj.getObjCode());
        data.setDrcr(obj.getDrcr());
        data.setAmount(obj.getAmount());
        data.setAccType(obj.getAccType());
        return super.enroll(data, virtual);
    }

    @Override
    protected String table() {
        return "ac_accounting_obj_amount";
    }

    @Override
    protected String codePrefix() {
        return "";
    }
}
