/*
 * Copies the statement columns of one source row into public fields at construction; nothing is
 * defaulted, derived or checked, so an absent column takes whatever getString or getDouble
 * returns.
 */
package site.diteng.common.ar.services;

import cn.cerc.db.core.DataRow;

/**
 * A line of an AR statement, read from its source document row (TBNo_, TB_, Subject_, amounts, bank).
 */
public class ArCRBillAppendBodyRecord {
    public String tbNo;
    public String tb;
    public String subject;
    public String bankAccount;
    public String bankNo;
    public String bankName;
    public String remark;
    public String objCode;
    /**
     * addAmount and reduceAmount are read from their own columns beside amount, taxAmount and
     * billAmount; none of these is computed from another.
     */
    public double addAmount;
    public double reduceAmount;
    public double amount;
    public double taxAmount;
    public double billAmount;

    public ArCRBillAppendBodyRecord(DataRow data) {
        this.tbNo = data.getString("TBNo_");
        this.tb = data.getString("TB_");
        this.subject = data.getString("Subject_");
        this.bankAccount = data.getString("BankAccount_");
        this.bankNo = data.getString("BankNo_");
        this.bankName = data.getString("BankName_");
        this.remark = data.getString("Remark_");
        this.objCode = data.getString("ObjCode_");
        this.addAmount = data.getDouble("AddAmount_");
        this.reduceAmount = data.getDouble("ReduceAmount_");
        this.amount = data.getDouble("Amount_");
        this.taxAmount = data.getDouble("TaxAmount_");
        this.billAmount = data.getDouble("BillAmount_");
    }
}
