/*
 * Collects the fields of one ware_plan_logs entry through chained setters and writes them as a
 * single new row when save is called. Setters may be called in any order and return the same
 * instance; save comes last and can be called again to add another identical entry.
 */
package com.sytenix.pa.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

public class WarePlanLogs {
    private final IHandle handle;
    /**
     * Unset strings stay null and unset numbers stay 0; save writes them as they are.
     */
    private String corpNo;
    private String wareCode;
    private String tb;
    private String tbNo;
    private int it;
    private String updateUser;
    private String content;
    private double oldNum;
    private double newNum;

    public WarePlanLogs(IHandle handle) {
        this.handle = handle;
    }

    public WarePlanLogs setCorpNo(String corpNo) {
        this.corpNo = corpNo;
        return this;
    }

    public WarePlanLogs setWareCode(String wareCode) {
        this.wareCode = wareCode;
        return this;
    }

    public WarePlanLogs setTb(String tb) {
        this.tb = tb;
        return this;
    }

    public WarePlanLogs setTbNo(String tbNo) {
        this.tbNo = tbNo;
        return this;
    }

    public WarePlanLogs setIt(int it) {
        this.it = it;
        return this;
    }

    public WarePlanLogs setUpdateUser(String updateUser) {
        this.updateUser = updateUser;
        return this;
    }

    public WarePlanLogs setContent(String content) {
        this.content = content;
        return this;
    }

    public WarePlanLogs setOldNum(double oldNum) {
        this.oldNum = oldNum;
        return this;
    }

    public WarePlanLogs setNewNum(double newNum) {
        this.newNum = newNum;
        return this;
    }

    /**
     * Only the company code and the updating user are required; every other field is written as
     * set.
     */
    public void save() throws DataValidateException {
        DataValidateException.stopRun(Lang.as("帐套代码 不允许为空"), Utils.isEmpty(corpNo));
        DataValidateException.stopRun(Lang.as("用户代码 不允许为空"), Utils.isEmpty(updateUser));

        MysqlQuery cdsLog = new MysqlQuery(handle);
        cdsLog.add("select * from %s", new Object[]{"ware_plan_logs"});
        // A zero row limit opens the table with no rows, giving the columns for the append without
        // loading data.
        cdsLog.setMaximum(0);
        cdsLog.open();
        cdsLog.append();
        cdsLog.setValue("CorpNo_", corpNo);
        cdsLog.setValue("TB_", tb);
        cdsLog.setValue("TBNo_", tbNo);
        cdsLog.setValue("It_", it);
        cdsLog.setValue("WareCode_", wareCode);
        cdsLog.setValue("OldNum_", oldNum);
        cdsLog.setValue("NewNum_", newNum);
        cdsLog.setValue("Content_", content);
        cdsLog.setValue("UpdateUser_", updateUser);
        // UpdateDate_ is stamped at save time and has no setter.
        cdsLog.setValue("UpdateDate_", new Datetime());
        cdsLog.post();
    }
}
