package site.diteng.common.ar.services;

import cn.cerc.db.core.DataRow;

/**
 * The source document whose AR statement is cancelled (SrcNo_, or TBNo_ of the source head; CusCode_, TB_,
 * isCrInit).
 */
public class ArCancelCRBillRRecord {
    public String srcNo;
    public String cusCode;
    public String tb;
    public boolean isCrInit;

    public ArCancelCRBillRRecord(DataRow headIn) {
        this.srcNo = headIn.hasValue("SrcNo_") ? headIn.getString("SrcNo_") : headIn.getString("TBNo_");
        this.cusCode = headIn.getString("CusCode_");
        this.tb = headIn.getString("TB_");
        this.isCrInit = headIn.getBoolean("isCrInit");
    }
}
