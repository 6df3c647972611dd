/*
 * An immutable line of a voucher template whose seven text parts are fixed at construction. The
 * shorter of overloads fill the item and cash codes with "" when they are not given.
 * QueueAccSource.refreshAccTemplate copies each getter into an ac_template column, numbering the
 * lines from 1.
 */
package site.diteng.common.accounting.queue;

/**
 * One line of a voucher template: subject, account, debit and credit amount formulas, and the
 * accounting object, item and cash codes; each may name fields of the document as {field}.
 */
public class AccTranTemplate {
    private final String subject;
    private final String accCode;
    private final String drAmount;
    private final String crAmount;
    private final String objCode;
    private final String itemCode;
    private final String cashCode;

    /**
     * Private, so the of factories are the only way to build one. They differ only in how many
     * trailing codes they take.
     */
    private AccTranTemplate(String subject, String accCode, String drAmount, String crAmount, String objCode,
            String itemCode, String cashCode) {
        // Every null becomes "", so the getters never return null, and the ac_template columns
        // written from them receive "" rather than NULL.
        this.subject = subject == null ? "" : subject;
        this.accCode = accCode == null ? "" : accCode;
        this.drAmount = drAmount == null ? "" : drAmount;
        this.crAmount = crAmount == null ? "" : crAmount;
        this.objCode = objCode == null ? "" : objCode;
        this.itemCode = itemCode == null ? "" : itemCode;
        this.cashCode = cashCode == null ? "" : cashCode;
    }

    public static AccTranTemplate of(String subject, String accCode, String drAmount, String crAmount,
            String objCode) {
        // Example: of("x", "1001", "{amount}", "", null) gives objCode "", itemCode "" and
        // cashCode "".
        return new AccTranTemplate(subject, accCode, drAmount, crAmount, objCode, "", "");
    }

    public static AccTranTemplate of(String subject, String accCode, String drAmount, String crAmount,
            String objCode, String itemCode) {
        return new AccTranTemplate(subject, accCode, drAmount, crAmount, objCode, itemCode, "");
    }

    public static AccTranTemplate of(String subject, String accCode, String drAmount, String crAmount,
            String objCode, String itemCode, String cashCode) {
        return new AccTranTemplate(subject, accCode, drAmount, crAmount, objCode, itemCode, cashCode);
    }

    public String getSubject() {
        return subject;
    }

    public String getAccCode() {
        return accCode;
    }

    public String getDrAmount() {
        return drAmount;
    }

    public String getCrAmount() {
        return crAmount;
    }

    public String getObjCode() {
        return objCode;
    }

    public String getItemCode() {
        return itemCode;
    }

    public String getCashCode() {
        return cashCode;
    }
}
