/*
 * Plain holder pairing a customer's code with its short name; both fields start null and change
 * only through the setters.
 */
package site.diteng.common.crm.other;

/**
 * 客户的代码与简称
 */
public class CusInfoRecord {
    private String code;
    private String shortName;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

}
