/*
 * Copies the head fields of the request into public fields once, at construction, and fills in
 * defaults where the row has no value.
 */
package site.diteng.common.ar.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.FastDate;

import site.diteng.common.accounting.entity.CreateBillEnum;

/**
 * The head of a new AR statement, read from the request (CusCode_, TBDate_, CreateType_, CRNo_, DueDate_,
 * ManageNo_, Tag1_..Tag3_).
 */
public class ArAppendRecord {
    public String cusCode;
    public FastDate tbDate;
    public CreateBillEnum createBillEnum;
    public String crNo;
    public String dueDate;
    public String manageNo;
    public String tag1;
    public String tag2;
    public String tag3;

    public ArAppendRecord(DataRow headIn) {
        this.cusCode = headIn.getString("CusCode_");
        // A missing TBDate_ becomes a new FastDate, and a missing CreateType_ becomes 手动建立.
        this.tbDate = headIn.hasValue("TBDate_") ? headIn.getFastDate("TBDate_") : new FastDate();
        this.createBillEnum = headIn.hasValue("CreateType_") ? headIn.getEnum("CreateType_", CreateBillEnum.class)
                : CreateBillEnum.手动建立;
        this.crNo = headIn.getString("CRNo_");
        // dueDate stays null when DueDate_ has no value, while the other strings take whatever
        // getString returns for an absent field.
        this.dueDate = headIn.hasValue("DueDate_") ? headIn.getString("DueDate_") : null;
        this.manageNo = headIn.getString("ManageNo_");
        this.tag1 = headIn.getString("Tag1_");
        this.tag2 = headIn.getString("Tag2_");
        this.tag3 = headIn.getString("Tag3_");
    }
}
