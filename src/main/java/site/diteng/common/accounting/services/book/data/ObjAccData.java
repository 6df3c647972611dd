/*
 * Adds the object code, which ObjAccBook uses as the row code.
 */
package site.diteng.common.accounting.services.book.data;

import cn.cerc.db.core.Utils;

/**
 * 一笔科目发生额（往来对象明细账）
 */
public class ObjAccData extends AccAmountData {
    private String objCode;

    public String getObjCode() {
        return objCode;
    }

    public void setObjCode(String objCode) {
        this.objCode = objCode;
    }

    /**
     * Also fails when objCode is null or empty.
     */
    @Override
    public boolean check() {
        return super.check() && !Utils.isEmpty(objCode);
    }
}
