package site.diteng.common.ar.services.book.data;

/**
 * One movement of a member card balance of a customer in a currency: the bill amount moves the
 * balance, the other amounts are kept by kind (top-up, refund, credit note, allowance, payment,
 * adjustment, tax, invoiced).
 */
public class VipAmountData extends AmountData {
    private String cusCode;
    private String cardNo;

    @Override
    public boolean check() {
        return getDate() != null && cusCode != null && !"".equals(cusCode);
    }

    public String getCusCode() {
        return cusCode;
    }

    public void setCusCode(String cusCode) {
        this.cusCode = cusCode;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

}
