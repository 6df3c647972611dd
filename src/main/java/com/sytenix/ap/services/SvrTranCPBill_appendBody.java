/*
 * Adds one source document as a line of a payable bill, then recomputes the bill head's totals
 * from all lines in dsB. A source already present, matched on SrcNo_, is not added again, but the
 * totals are still recomputed. Returns the new line's UID_, or 0 when nothing was added.
 */
package com.sytenix.ap.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.ap.entity.CPBillBEntity;
import site.diteng.common.ar.services.BillSource;

public class SvrTranCPBill_appendBody {

    public int appendBody(IHandle handle, MysqlQuery dsH, MysqlQuery dsB, DataRow data) throws WorkingException {
        int uid = 0;
        String billNo = dsH.getString("TBNo_");
        if (!dsB.locate("SrcNo_", data.getString("TBNo_"))) {
            dsB.append();
            dsB.setValue("CorpNo_", handle.getCorpNo());
            dsB.setValue("TBNo_", billNo);
            // It_ takes the appended row's record number.
            dsB.setValue("It_", dsB.recNo());
            dsB.setValue("SrcTB_", data.getString("TB_"));
            dsB.setValue("SrcNo_", data.getString("TBNo_"));
            dsB.copyRecord(data, "Subject_", "BankAccount_", "BankNo_", "BankName_", "Remark_");
            dsB.setValue("AddAmount_", data.getDouble("AddAmount_"));
            dsB.setValue("ReduceAmount_", data.getDouble("ReduceAmount_"));
            dsB.setValue("Amount_", data.getDouble("Amount_"));
            // Net amount is amount minus tax; for example, Amount_ 113 and TaxAmount_ 13 give
            // NotAmount_ 100.
            dsB.setValue("NotAmount_", data.getDouble("Amount_") - data.getDouble("TaxAmount_"));
            dsB.setValue("OriginalAmount_", data.getDouble("Amount_"));
            dsB.setValue("BillAmount_", data.getDouble("BillAmount_"));
            // A line is marked 自动冲账 only for an AP source whose Amount_ equals BillAmount_
            // exactly.
            if (data.getDouble("Amount_") == data.getDouble("BillAmount_") &&
                    TBType.AP.name().equals(data.getString("TB_")))
                dsB.setValue("APStatus_", CPBillBEntity.APStatusEnum.自动冲账);
            dsB.setValue("TaxAmount_", data.getDouble("TaxAmount_"));
            dsB.post();
            uid = dsB.getInt("UID_");
            // The source writer is looked up by bean name, so SrcTB_ "AP" gives "billSourceAP". It
            // records this bill's number on the source with status 已生效.
            BillSource billSource = SpringBean.get("billSource" + dsB.getString("SrcTB_"), BillSource.class);
            billSource.writeBillNo(handle, billNo, dsB.getString("SrcNo_"), TBStatusEnum.已生效);
        }

        // 汇总单头金额
        double amount = dsB.records().stream().mapToDouble((row) -> row.getDouble("Amount_")).sum();
        double billAmount = dsB.records().stream().mapToDouble((row) -> row.getDouble("BillAmount_")).sum();
        double notAmount = dsB.records().stream().mapToDouble((row) -> row.getDouble("NotAmount_")).sum();
        dsH.edit();
        dsH.setValue("Amount_", amount);
        dsH.setValue("BillAmount_", billAmount);
        dsH.setValue("NotAmount_", notAmount);
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        return uid;
    }
}
