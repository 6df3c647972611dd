/*
 * Holds the values that one asset disposal document gives to a voucher: three account codes and
 * the amounts that the template rows in QueueAccSourceBF_Default name in braces, such as
 * {adAccCode} or {netValue}. The total* fields come from the document header, while netValue,
 * adAmount, tax, cleanInc and cleanCost come from one body row.
 * QueueAccSourceBF_Default.functionData fills every field, and the voucher side reads them back
 * through the plain getters. Each field carries a @Data description, and getFields passes a new
 * instance to the inherited gatherFieldDescriptions.
 */
package com.sytenix.accounting.queue.transfer.bf;

import site.diteng.common.accounting.queue.transfer.Data;
import site.diteng.common.accounting.queue.transfer.FunctionData;

public class FunctionBFData extends FunctionData {

    /**
     * Set from the matched ware class's FAAccCode_. It is an empty string when that value is
     * absent or when no class row matches.
     */
    @Data(describe = "固定资产科目")
    private String faAccCode;       //固定资产科目

    /**
     * Set from the ware class's CrAccCode_ as returned, and an empty string when no class row
     * matches.
     */
    @Data(describe = "累计折旧科目")
    private String adAccCode;       //累计折旧科目

    /**
     * Always set to the ACC_1606_ROOT code from AccBaseFactory. Three template rows use it.
     */
    @Data(describe = "固定资产清理科目")
    private String disposalAccCode; //固定资产清理科目

    @Data(describe = "总原值")
    private Double totalAmount;     //总原值

    @Data(describe = "总净值")
    private Double totalNetValue;   //总净值

    /**
     * Derived as header TOriAmount_ minus TNetValue_, rounded with Utils.roundTo. For example,
     * 10000 and 3500 give 6500.
     */
    @Data(describe = "累计折旧总额")
    private Double totalAdAmount;   //累计折旧总额

    @Data(describe = "总税金")
    private Double totalTax;        //总税金

    @Data(describe = "总清理收入")
    private Double totalCleanInc;   //总清理收入

    @Data(describe = "总清理费用")
    private Double totalCleanCost;  //总清理费用

    /**
     * Read from the body row's OriAmount_ column, not from a column named for net value.
     */
    @Data(describe = "净值")
    private Double netValue;        //净值

    /**
     * Derived as body Price_ minus OriAmount_, rounded with Utils.roundTo. For example, 8000 and
     * 2000 give 6000.
     */
    @Data(describe = "累计折旧")
    private Double adAmount;        //累计折旧

    @Data(describe = "税金")
    private Double tax;             //税金

    /**
     * Holds the single body row's CleanInc_, while totalCleanInc holds the header's TCleanInc_.
     */
    @Data(describe = "总清理收入")
    private Double cleanInc;        //总清理收入

    /**
     * Holds the single body row's CleanCost_, while totalCleanCost holds the header's TCleanCost_.
     */
    @Data(describe = "总清理费用")
    private Double cleanCost;       //总清理费用

    public String getFaAccCode() {
        return faAccCode;
    }

    public void setFaAccCode(String faAccCode) {
        this.faAccCode = faAccCode;
    }

    public String getAdAccCode() {
        return adAccCode;
    }

    public void setAdAccCode(String adAccCode) {
        this.adAccCode = adAccCode;
    }

    public String getDisposalAccCode() {
        return disposalAccCode;
    }

    public void setDisposalAccCode(String disposalAccCode) {
        this.disposalAccCode = disposalAccCode;
    }

    public Double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(Double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public Double getTotalNetValue() {
        return totalNetValue;
    }

    public void setTotalNetValue(Double totalNetValue) {
        this.totalNetValue = totalNetValue;
    }

    public Double getTotalAdAmount() {
        return totalAdAmount;
    }

    public void setTotalAdAmount(Double totalAdAmount) {
        this.totalAdAmount = totalAdAmount;
    }

    public Double getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(Double totalTax) {
        this.totalTax = totalTax;
    }

    public Double getTotalCleanInc() {
        return totalCleanInc;
    }

    public void setTotalCleanInc(Double totalCleanInc) {
        this.totalCleanInc = totalCleanInc;
    }

    public Double getTotalCleanCost() {
        return totalCleanCost;
    }

    public void setTotalCleanCost(Double totalCleanCost) {
        this.totalCleanCost = totalCleanCost;
    }

    public Double getNetValue() {
        return netValue;
    }

    public void setNetValue(Double netValue) {
        this.netValue = netValue;
    }

    public Double getAdAmount() {
        return adAmount;
    }

    public void setAdAmount(Double adAmount) {
        this.adAmount = adAmount;
    }

    public Double getTax() {
        return tax;
    }

    public void setTax(Double tax) {
        this.tax = tax;
    }

    public Double getCleanInc() {
        return cleanInc;
    }

    public void setCleanInc(Double cleanInc) {
        this.cleanInc = cleanInc;
    }

    public Double getCleanCost() {
        return cleanCost;
    }

    public void setCleanCost(Double cleanCost) {
        this.cleanCost = cleanCost;
    }
}
