/*
 * Turns a purchase-side statement row into a payable bill, then optionally offsets it against the
 * statement and finally activates it. readyAP picks a subject from the document type and the cash
 * amount. It hands off to createAP only when both are present. createAP drives a single TAppTranAP
 * bean in three steps: save, then importCP, then update_status. Each step reuses the same input
 * and output datasets, clearing them in between, and any failed step throws DataValidateException.
 */
package com.sytenix.ap.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.RecognitionExpenditure;
import site.diteng.common.scm.entity.SupInfoEntity;

public class SvrTranCPBill_readyAP {

    /**
     * Reads the amount from CashAmount_ and the subject from TB_. TBType.ofElseThrow rejects an
     * unknown code; known types outside AB, AD, BG, PA and PB leave the subject empty. The chosen
     * subject and amount are written back into data as Subject_ and PayAmount_, which createAP
     * reads.
     */
    public void readyAP(IHandle handle, MysqlQuery dsH, MysqlQuery dsB, DataRow data) throws DataException {
        double cashAmount = data.getDouble("CashAmount_");
        double payAmount = cashAmount;
        String subject = "";
        TBType tb = TBType.ofElseThrow(data.getString("TB_"));
        switch (tb) {
            case AB -> subject = Lang.as("商品采购");
            case AD -> subject = Lang.as("商品进货");
            case BG -> subject = Lang.as("商品退货");
            case PA, PB -> subject = Lang.as("应付调整");
        }
        // A zero amount or an unmapped type means there is nothing to pay, so no payable is
        // created and data is left untouched.
        if (payAmount == 0 || Utils.isEmpty(subject)) {
            return;
        }
        data.setValue("Subject_", subject);
        data.setValue("PayAmount_", payAmount);
        createAP(handle, dsH, dsB, data);
    }

    /**
     * Builds a one-line payable whose head comes from the supplier record and data, and whose
     * single body row carries the amount. The offset and activation steps that follow both depend
     * on the bill number the save returns.
     */
    private void createAP(IHandle handle, MysqlQuery dsH, MysqlQuery dsB, DataRow data) throws DataException {
        // 建立应付帐款
        TAppTranAP slice = Application.getBean(handle, TAppTranAP.class);
        DataSet dataIn = new DataSet();  // 主档信息
        var head = dataIn.head();
        String objCode = data.getString("SupCode_");
        var supInfo = EntityQuery.findOne(handle, SupInfoEntity.class, objCode).orElse(null);
        // When no supplier record matches, the supplier code itself is used as the display name
        // and the bank account fields are left unset.
        String supShortName = supInfo != null ? supInfo.getShortName_() : objCode;
        head.setValue("ObjName_", supShortName);
        head.setValue("ObjCode_", objCode);
        if (supInfo != null) {
            head.setValue("SupAccountNo_", supInfo.getSupAccountNo_());
            head.setValue("SupAccountBank_", supInfo.getSupAccountBank_());
        }
        // Takes the supplier's own sales code when present, and otherwise the current user's code.
        head.setValue("SalesCode_", supInfo == null || Utils.isEmpty(supInfo.getSalesCode_()) ? handle.getUserCode() : supInfo.getSalesCode_());
        String bankName = Lang.as("现金");
        if (data.hasValue("BankName_"))
            bankName = data.getString("BankName_");
        boolean hasPay = data.hasValue("PayAmount_");
        // Coming from readyAP, PayAmount_ is always set, so amount equals CashAmount_. Amount_ is
        // used only when a caller passes data without PayAmount_.
        double amount = hasPay ? data.getDouble("PayAmount_") : data.getDouble("Amount_");
        head.setValue("BankName_", bankName);
        head.setValue("DueDate_", data.getFastDate("DueDate_"));
        head.setValue("OriAmount_", amount);
        head.setValue("Subject_", data.getString("Subject_"));
        head.setValue("TBDate_", data.getFastDate("TBDate_"));
        head.setValue("Offset_", 1);
        head.setValue("OffsetStatus_", 1);
        head.setValue("Currency_", data.getString("Currency_"));
        head.setValue("ExRate_", 1);
        head.setValue("Final_", 0);
        // 判断是否即时确认还是暂时确认进项
        var source = FinanceTools2.getSupIncome(handle, objCode) == RecognitionExpenditure.ExpenditureEnum.进货即确认支出 ? 1 : 0;
        head.setValue("Source_", source);
        head.setValue("ABNo_", data.getString("TBNo_"));

        // 子档信息
        dataIn.append();
        dataIn.setValue("Amount_", amount);
        dataIn.setValue("It_", 1);
        dataIn.setValue("Subject_", data.getString("Subject_"));

        // 主档数据导入 dataIn：创建应付单头
        DataSet dsIn = slice.dataIn();
        DataSet dsOut = slice.dataOut();
        dsIn.appendDataSet(dataIn, true);
        if (!slice.save()) {
            throw new DataValidateException(slice.message());
        }
        // The new bill number exists only in the save output, so it must be read before the
        // datasets are cleared for the next call.
        String apNo = slice.dataOut().head().getString("TBNo_");
        //冲账
        if (Math.abs(data.getDouble("PayAmount_")) >= Math.abs(data.getDouble("Amount_"))) {
            if (null != dsB) {
                dsIn.clear();
                dsOut.clear();
                // Moves dsB to the row whose SrcNo_ is this document's TBNo_, so that row's It_
                // identifies the statement line being offset.
                dsB.locate("SrcNo_", data.getString("TBNo_"));
                dsIn.head().setValue("APNo_", apNo);
                dsIn.append().setValue("TBNo_", data.getValue("CPNo_")).setValue("It_", dsB.getInt("It_"));
                if (slice.importCP(handle, slice.dataIn()).state() != 1) {
                    throw new DataValidateException(slice.message());
                }
            }
        }
        dsIn.clear();
        dsOut.clear();
        // Activation runs last, with isAsync set, for the bill saved above. CPNo_ and CreateType_
        // accompany the request.
        dsIn.head().setValue("Status_", TBStatusEnum.已生效)
                .setValue("TBNo_", apNo).setValue("isAsync", true);
        dsIn.head().setValue("CPNo_", data.getString("CPNo_")).setValue("CreateType_", data.getEnum("CreateType_", CreateBillEnum.class));

        // 将单据状况提交存档 dsOut
        if (!slice.update_status()) {
            throw new DataValidateException(slice.message());
        }
    }

}
