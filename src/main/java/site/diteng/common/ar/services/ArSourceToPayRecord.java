/*
 * Copies the head of a source document paid on the spot into public fields at construction, giving
 * TBDate_ a default.
 */
package site.diteng.common.ar.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.FastDate;

import site.diteng.common.ar.entity.ToBillTypeEnum;

/**
 * A source document paid on the spot (TBNo_, TB_, CusCode_, TBDate_, ToBill_, SalesCode_, CardNo_).
 */
public class ArSourceToPayRecord {
    public String srcNo;
    public String tb;
    public String cusCode;
    public FastDate tbDate;
    public ToBillTypeEnum toBill;
    public String salesCode;
    /**
     * Holds the value of CardNo_.
     */
    public String carNo;

    public ArSourceToPayRecord(DataRow headIn) {
        this.srcNo = headIn.getString("TBNo_");
        this.tb = headIn.getString("TB_");
        this.cusCode = headIn.getString("CusCode_");
        // A missing TBDate_ becomes a new FastDate.
        this.tbDate = headIn.hasValue("TBDate_") ? headIn.getFastDate("TBDate_") : new FastDate();
        // ToBill_ holds an ordinal of ToBillTypeEnum, so 0 reads as 待抛转.
        this.toBill = headIn.getEnum("ToBill_", ToBillTypeEnum.class);
        this.salesCode = headIn.getString("SalesCode_");
        this.carNo = headIn.getString("CardNo_");
    }
}
