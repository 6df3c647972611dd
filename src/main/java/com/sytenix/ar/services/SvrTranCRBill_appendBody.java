/*
 * Adds one collection-bill body row (dsB) built from a source-document record, unless a row with
 * that source number is already present, and then rewrites the header (dsH) totals from all body
 * rows. When a row is added, the source document is looked up as a Spring bean chosen by its type,
 * and this bill's number is written back to it with an effective status.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.ar.entity.CRBillBEntity;
import site.diteng.common.ar.services.ArCRBillAppendBodyRecord;
import site.diteng.common.ar.services.BillSource;

public class SvrTranCRBill_appendBody {

    /**
     * Returns the UID of the new body row, or 0 when dsB already holds the source number; in that
     * case nothing is appended but the header totals are still refreshed.
     */
    public int appendBody(IHandle handle, MysqlQuery dsH, MysqlQuery dsB, ArCRBillAppendBodyRecord data) throws WorkingException {
        int uid = 0;
        String billNo = dsH.getString("TBNo_");
        if (!dsB.locate("SrcNo_", data.tbNo)) {
            dsB.append();
            dsB.setValue("CorpNo_", handle.getCorpNo());
            dsB.setValue("TBNo_", billNo);
            // It_ is the new row's position in dsB, so it follows the rows already loaded.
            dsB.setValue("It_", dsB.recNo());
            dsB.setValue("SrcTB_", data.tb);
            dsB.setValue("SrcNo_", data.tbNo);
            dsB.setValue("Subject_", data.subject);
            dsB.setValue("BankAccount_", data.bankAccount);
            dsB.setValue("BankNo_", data.bankNo);
            dsB.setValue("BankName_", data.bankName);
            dsB.setValue("Remark_", data.remark);
            dsB.setValue("ObjCode_", data.objCode);
            dsB.setValue("AddAmount_", data.addAmount);
            dsB.setValue("ReduceAmount_", data.reduceAmount);
            dsB.setValue("Amount_", data.amount);
            // The untaxed amount is derived here, e.g. Amount 113 with TaxAmount 13 gives
            // NotAmount 100.
            dsB.setValue("NotAmount_", data.amount - data.taxAmount);
            dsB.setValue("BillAmount_", data.billAmount);
            // The row is marked for automatic offset only when the full amount equals the bill
            // amount and the source type is AR.
            if (data.amount == data.billAmount && TBType.AR.name().equals(data.tb)) {
                dsB.setValue("ARStatus_", CRBillBEntity.ARStatusEnum.自动冲账);
            }
            dsB.setValue("TaxAmount_", data.taxAmount);
            dsB.post();
            uid = dsB.getInt("UID_");


            // The bean name is "billSource" plus the source type, e.g. SrcTB_ "AR" gives
            // "billSourceAR".
            BillSource obj = SpringBean.get("billSource" + dsB.getString("SrcTB_"), BillSource.class);
            obj.writeBillNo(handle, billNo, dsB.getString("SrcNo_"), TBStatusEnum.已生效);
        }
        //更新本单金额
        double amountSum = dsB.records().stream().mapToDouble(row -> row.getDouble("Amount_")).sum();
        double billAmountSum = dsB.records().stream().mapToDouble(row -> row.getDouble("BillAmount_")).sum();
        double notAmountSum = dsB.records().stream().mapToDouble(row -> row.getDouble("NotAmount_")).sum();
        // The totals are summed over every body row, not only the new one, so the header stays
        // consistent even when no row was added.
        dsH.edit();
        dsH.setValue("Amount_", amountSum);
        dsH.setValue("BillAmount_", billAmountSum);
        dsH.setValue("NotAmount_", notAmountSum);
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        return uid;
    }

}
