package site.diteng.common.ar.services;

import cn.cerc.db.core.DataRow;

/**
 * A cancelled source document of a history carry-over statement (TBNo_, TB_, Amount_, PayAmount_, CusCode_,
 * CardNo_).
 */
public class ArCancelHistorySourceRecord {
    public String tbNo;
    public String tb;
    public double amount;
    public double payAmount;
    public String cusCode;
    public String cardNo;

    public ArCancelHistorySourceRecord(DataRow headIn) {
        this.tbNo = headIn.getString("TBNo_");
        this.tb = headIn.getString("TB_");
        this.amount = headIn.getDouble("Amount_");
        this.payAmount = headIn.getDouble("PayAmount_");
        this.cusCode = headIn.getString("CusCode_");
        this.cardNo = headIn.getString("CardNo_");
    }
}
