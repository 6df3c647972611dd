/*
 * Holds one paid-fee document header as a plain mutable record, filled from a database row rather
 * than mapped as an entity. Data enters through init(DataRow), which copies each named column into
 * the matching field through its setter and returns the same instance. Two setters derive a second
 * field: setStatus fills status_name and setFinal fills final_name, both through Lang.as. Because
 * init goes through those setters, a row whose Status_ is outside -1, 0 and 1 makes init throw
 * partway, after the earlier fields are already assigned.
 */
package com.sytenix.accounting.entity;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;

/**
 * Has no constructor, so fields start at Java defaults: strings and dates are null, numbers are 0,
 * and Final is false, until init or the setters run.
 */
public class PaidFYRecord {
    private String corpNo;
    private String tb;
    private String tbNo;
    private FastDate tbDate;
    private FastDate dueDate;
    private String deptCode;
    private String bankName;
    private String salesCode;
    private String currency;
    private double exRate;
    private double oriAmount;
    /**
     * Kept in step with status_name only when written through setStatus. Before any call it is 0
     * while status_name is still null.
     */
    private int status;
    private String status_name;
    /**
     * Capitalised name kept as is; isFinal and setFinal read and write it, and setFinal also
     * refreshes final_name.
     */
    private boolean Final;
    private String final_name;
    private String accCode;
    private String accName;
    private String remark;
    private int printTimes;
    private String updateUser;
    private String updateName;
    private Datetime updateDate;
    private String appUser;
    private String appName;
    private Datetime appDate;
    private String salesName;
    private String deptName;
    private String sellsName;
    private String manageNo;
    private int it;
    private String subject;

    public String getCorpNo() {
        return corpNo;
    }

    public void setCorpNo(String corpNo) {
        this.corpNo = corpNo;
    }

    public String getTb() {
        return tb;
    }

    public void setTb(String tb) {
        this.tb = tb;
    }

    public String getTbNo() {
        return tbNo;
    }

    public void setTbNo(String tbNo) {
        this.tbNo = tbNo;
    }

    public FastDate getTbDate() {
        return tbDate;
    }

    public void setTbDate(FastDate tbDate) {
        this.tbDate = tbDate;
    }

    public FastDate getDueDate() {
        return dueDate;
    }

    public void setDueDate(FastDate dueDate) {
        this.dueDate = dueDate;
    }

    public String getDeptCode() {
        return deptCode;
    }

    public void setDeptCode(String deptCode) {
        this.deptCode = deptCode;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getSalesCode() {
        return salesCode;
    }

    public void setSalesCode(String salesCode) {
        this.salesCode = salesCode;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public double getExRate() {
        return exRate;
    }

    public void setExRate(double exRate) {
        this.exRate = exRate;
    }

    public double getOriAmount() {
        return oriAmount;
    }

    public void setOriAmount(double oriAmount) {
        this.oriAmount = oriAmount;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Accepts only -1, 0 and 1, mapping them to the labels 作废 (void), 草稿 (draft) and 生效
     * (effective). For example, setStatus(1) leaves status 1 and status_name set to the Lang.as
     * result for 生效.
     */
    public void setStatus(int status) {
        switch (status) {
        case -1:
            this.status_name = Lang.as("作废");
            break;
        case 0:
            this.status_name = Lang.as("草稿");
            break;
        case 1:
            this.status_name = Lang.as("生效");
            break;
        default:
            // Throws before the assignment below, so a rejected value such as 2 leaves both status
            // and status_name unchanged, and the message carries that value through %d.
            throw new RuntimeException(String.format(Lang.as("非法的状态赋值，status不能等于%d"), status));
        }
        // Assigned only after a label was chosen, which keeps status and its label consistent for
        // every accepted value.
        this.status = status;
    }

    public String getStatus_name() {
        return status_name;
    }

    /**
     * Overrides the label without checking or changing status. A later setStatus call replaces it
     * again.
     */
    public void setStatus_name(String status_name) {
        this.status_name = status_name;
    }

    public boolean isFinal() {
        return Final;
    }

    /**
     * Every call rewrites final_name: true gives 已确认 (confirmed) and false gives 未确认
     * (unconfirmed), each passed through Lang.as.
     */
    public void setFinal(boolean Final) {
        if (Final)
            this.final_name = Lang.as("已确认");
        else
            this.final_name = Lang.as("未确认");
        this.Final = Final;
    }

    public String getFinal_name() {
        return final_name;
    }

    /**
     * Like setStatus_name, this replaces only the label and is overwritten by the next setFinal
     * call.
     */
    public void setFinal_name(String final_name) {
        this.final_name = final_name;
    }

    public String getAccCode() {
        return accCode;
    }

    public void setAccCode(String accCode) {
        this.accCode = accCode;
    }

    public String getAccName() {
        return accName;
    }

    public void setAccName(String accName) {
        this.accName = accName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getPrintTimes() {
        return printTimes;
    }

    public void setPrintTimes(int printTimes) {
        this.printTimes = printTimes;
    }

    public String getUpdateUser() {
        return updateUser;
    }

    public void setUpdateUser(String updateUser) {
        this.updateUser = updateUser;
    }

    public Datetime getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Datetime updateDate) {
        this.updateDate = updateDate;
    }

    public String getAppUser() {
        return appUser;
    }

    public void setAppUser(String appUser) {
        this.appUser = appUser;
    }

    public Datetime getAppDate() {
        return appDate;
    }

    public void setAppDate(Datetime appDate) {
        this.appDate = appDate;
    }

    public String getSalesName() {
        return salesName;
    }

    public void setSalesName(String salesName) {
        this.salesName = salesName;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public int getIt() {
        return it;
    }

    public void setIt(int it) {
        this.it = it;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSellsName() {
        return sellsName;
    }

    public void setSellsName(String sellsName) {
        this.sellsName = sellsName;
    }

    public String getUpdateName() {
        return updateName;
    }

    public void setUpdateName(String updateName) {
        this.updateName = updateName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Copies each column by its exact key, so a renamed column must be changed here too. Returning
     * this lets a caller write new PaidFYRecord().init(row) in one expression.
     */
    public PaidFYRecord init(DataRow dr) {
        this.setCorpNo(dr.getString("CorpNo_"));
        this.setTb(dr.getString("TB_"));
        this.setTbNo(dr.getString("TBNo_"));
        this.setTbDate(dr.getFastDate("TBDate_"));
        this.setDueDate(dr.getFastDate("DueDate_"));
        this.setDeptCode(dr.getString("DeptCode_"));
        this.setBankName(dr.getString("BankName_"));
        this.setSalesCode(dr.getString("SalesCode_"));
        this.setCurrency(dr.getString("Currency_"));
        this.setExRate(dr.getDouble("ExRate_"));
        this.setOriAmount(dr.getDouble("OriAmount_"));
        // The only step here that can throw for an unexpected value. Fields copied above stay set,
        // and fields copied below keep their defaults.
        this.setStatus(dr.getInt("Status_"));
        this.setFinal(dr.getBoolean("Final_"));
        this.setAccCode(dr.getString("AccCode_"));
        this.setAccName(dr.getString("AccName_"));
        this.setRemark(dr.getString("Remark_"));
        this.setPrintTimes(dr.getInt("PrintTimes_"));
        this.setUpdateUser(dr.getString("UpdateUser_"));
        this.setUpdateDate(dr.getDatetime("UpdateDate_"));
        this.setAppUser(dr.getString("AppUser_"));
        this.setAppDate(dr.getDatetime("AppDate_"));
        this.setSalesName(dr.getString("SalesName_"));
        this.setDeptName(dr.getString("DeptName"));
        this.setIt(dr.getInt("It_"));
        this.setSubject(dr.getString("Subject_"));
        this.setSellsName(dr.getString("SellsName_"));
        this.setAppName(dr.getString("AppName"));
        this.setUpdateName(dr.getString("UpdateName"));
        // Set last, so it is filled only when every earlier step, including setStatus, succeeded.
        this.setManageNo(dr.getString("ManageNo_"));

        return this;
    }

    public String getManageNo() {
        return manageNo;
    }

    public void setManageNo(String manageNo) {
        this.manageNo = manageNo;
    }
}
