/*
 * Carries one document's factor values from its voucher source to two users. presetTarget compares
 * the nine text values with the value columns of each preset target. factor copies them, with the
 * amounts and num, into a pending-list row.
 */
package site.diteng.common.accounting.queue.transfer;

/**
 * The factors of one business document line that choose a preset account (ac_preset_target):
 * document type, customer, supplier, part class, bank, department, ...
 */
public class PresetFactorData {
    /**
     * A null value counts as "" when matched, so it meets only targets that leave that value
     * empty.
     */
    private String tbValue;
    private String cusValue;
    private String supValue;
    private String supGroupValue;
    private String classValue;
    private String bankValue;
    private String deptValue;
    private String receiveValue;
    private String chargeTypeValue;
    /**
     * These three take no part in matching; factor passes them on as amountHead, amountBody and
     * num.
     */
    private Double amountHead;
    private Double amountBody;
    private Double num;

    public PresetFactorData() {
    }

    public String getTbValue() {
        return tbValue;
    }

    public void setTbValue(String tbValue) {
        this.tbValue = tbValue;
    }

    public String getCusValue() {
        return cusValue;
    }

    public void setCusValue(String cusValue) {
        this.cusValue = cusValue;
    }

    public String getSupValue() {
        return supValue;
    }

    public void setSupValue(String supValue) {
        this.supValue = supValue;
    }

    public String getSupGroupValue() {
        return supGroupValue;
    }

    /**
     * Takes any object and stores its text form, so an Integer 3 becomes "3"; null stays null.
     */
    public void setSupGroupValue_(Object supGroupValue) {
        this.supGroupValue = supGroupValue == null ? null : String.valueOf(supGroupValue);
    }

    public String getClassValue() {
        return classValue;
    }

    public void setClassValue(String classValue) {
        this.classValue = classValue;
    }

    public String getBankValue() {
        return bankValue;
    }

    public void setBankValue(String bankValue) {
        this.bankValue = bankValue;
    }

    public String getDeptValue() {
        return deptValue;
    }

    public void setDeptValue(String deptValue) {
        this.deptValue = deptValue;
    }

    public String getReceiveValue() {
        return receiveValue;
    }

    public void setReceiveValue(String receiveValue) {
        this.receiveValue = receiveValue;
    }

    public String getChargeTypeValue() {
        return chargeTypeValue;
    }

    /**
     * Sets the value that getChargeTypeValue returns and that presetTarget matches against
     * charge_type_value_.
     */
    public void setFactorChargeType(String chargeTypeValue) {
        this.chargeTypeValue = chargeTypeValue;
    }

    public Double getAmountHead() {
        return amountHead;
    }

    public void setAmountHead(Double amountHead) {
        this.amountHead = amountHead;
    }

    public Double getAmountBody() {
        return amountBody;
    }

    public void setAmountBody(Double amountBody) {
        this.amountBody = amountBody;
    }

    public Double getNum() {
        return num;
    }

    public void setNum(Double num) {
        this.num = num;
    }
}
