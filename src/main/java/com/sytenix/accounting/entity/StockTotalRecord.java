/*
 * Holds one line of a stock total as a plain mutable record. init(DataRow) copies seven named
 * columns through the setters and returns the same instance, so creating and filling a record fits
 * in one expression. No field is derived from another.
 */
package com.sytenix.accounting.entity;

import cn.cerc.db.core.DataRow;

public class StockTotalRecord {
    private int it;
    private String code;
    private int count;
    private int num;
    private double stock;
    private double amount;
    /**
     * Stored exactly as read from AmountPercent_; nothing here computes it from amount.
     */
    private double amountPercent;

    public int getIt() {
        return it;
    }

    public void setIt(int it) {
        this.it = it;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getAmountPercent() {
        return amountPercent;
    }

    public void setAmountPercent(double amountPercent) {
        this.amountPercent = amountPercent;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public double getStock() {
        return stock;
    }

    public void setStock(double stock) {
        this.stock = stock;
    }

    /**
     * Reads each value by exact column key, so renaming a column requires changing the matching
     * line here.
     */
    public StockTotalRecord init(DataRow dr) {
        this.setIt(dr.getInt("It_"));
        this.setCode(dr.getString("Code_"));
        this.setAmount(dr.getDouble("Amount_"));
        this.setCount(dr.getInt("Count_"));
        this.setNum(dr.getInt("Num_"));
        this.setStock(dr.getDouble("Stock_"));
        this.setAmountPercent(dr.getDouble("AmountPercent_"));
        return this;
    }
}
