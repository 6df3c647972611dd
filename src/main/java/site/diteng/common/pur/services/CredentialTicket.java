/*
 * Records the type of a copied document, fixed when the ticket is built, and its number, set
 * afterwards. It compares tickets on both values and builds the link used to paste it.
 */
package site.diteng.common.pur.services;

import java.util.Objects;

/**
 * 复制凭证用的票据：单别与单号（单号可带 -序）
 */
public class CredentialTicket {
    private final String tb;
    private String tbNo;

    public CredentialTicket(String tb) {
        this.tb = tb;
    }

    public String getTB() {
        return tb;
    }

    public String getTBNo() {
        return tbNo;
    }

    public void setTBNo(String tbNo) {
        this.tbNo = tbNo;
    }

    /** 同单别、同单号 */
    public boolean equals(CredentialTicket other) {
        return other != null && Objects.equals(tb, other.tb) && Objects.equals(tbNo, other.tbNo);
    }

    /** 把本票据贴到 tbNo 上的网址 */
    public String getPasteUrl(String form, String tbNo) {
        // The link uses the tbNo argument, which is the target, and ignores this ticket's own
        // number. For example, form FrmX with tbNo AB001 gives FrmX?ticket=1&tbNo=AB001.
        return String.format("%s?ticket=1&tbNo=%s", form, tbNo);
    }
}
