/*
 * Abstract base for change handlers. init copies request-row fields into a ChangeData created
 * through the overridable changeDate hook, and insertChange is left to subclasses. change looks up
 * an IChange bean by the head row's src_tb_ code and runs its check. It then runs change and
 * changethandle inside one transaction.
 */
package com.sytenix.accounting.other.change;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.Transaction;

import site.diteng.common.admin.other.exception.WorkingException;

public abstract class ChangeFactory {
    //业务受体
    private IHandle handle;
    //单据号
    private String tbNo;
    //单据数据
    private ChangeData changeData;

    /**
     * Tells an IChange whether a field name or rule request concerns the header or the body.
     */
    public static enum ChangeTypeEnum {
        单据头,
        单据身,
        ;
    }

    public void init(IHandle handle, DataRow headIn) {
        // The hook runs before the generic fields are set, so any value it puts in the fields
        // assigned below is overwritten.
        ChangeData changeData = this.changeDate(handle, headIn);
        changeData.setTbNo(headIn.getString("tbNo"));
        changeData.setTb(headIn.getString("tb"));
        changeData.setIt(headIn.getInt("it"));
        changeData.setType(headIn.getInt("type"));
        changeData.setChangeReason(headIn.getString("changeReason"));
        changeData.setHeadInNew(new DataRow().setJson(headIn.getString("newData")));
        changeData.setHeadInOld(new DataRow().setJson(headIn.getString("oldData")));

        // init sets handle and changeData but not this class's tbNo field, which stays null until
        // setTbNo.
        this.handle = handle;
        this.changeData = changeData;
    }

    /**
     * 给ChangeData特殊字段赋值
     */
    public ChangeData changeDate(IHandle handle, DataRow headIn) {
        return new ChangeData();
    }

    /**
     * 变更单据
     */
    public void change(IHandle handle, DataRow caH, DataSet caBs) throws DataException {
        // Uses the handle argument, not the one stored by init.
        IChange iBankChangeSource = IChange.getIChangeSource(caH.getString("src_tb_"));
        // Null means no IChange bean name ends with the upper-cased src_tb_ code.
        if (iBankChangeSource == null)
            throw new DataException(String.format(Lang.as("不支持的变更单据类型：%s"), caH.getString("src_tb_")));
        // Validation runs before the transaction opens, so a rejected change never starts one.
        iBankChangeSource.check(handle, caH, caBs);
        try (Transaction tx = new Transaction(handle)) {
            iBankChangeSource.change(handle, caH, caBs);
            iBankChangeSource.changethandle(handle, caH, caBs);
            tx.commit();
        }
    }

    public abstract boolean insertChange() throws WorkingException, DataException;


    public IHandle getHandle() {
        return handle;
    }

    public void setHandle(IHandle handle) {
        this.handle = handle;
    }

    public String getTbNo() {
        return tbNo;
    }

    public void setTbNo(String tbNo) {
        this.tbNo = tbNo;
    }

    public ChangeData getChangeData() {
        return changeData;
    }

    public void setChangeData(ChangeData changeData) {
        this.changeData = changeData;
    }
}
