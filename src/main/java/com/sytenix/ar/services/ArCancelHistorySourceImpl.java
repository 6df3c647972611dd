/*
 * Takes part of a source bill's amount back off an existing receivable statement inside one
 * transaction. It loads the statement header (crbillh) and its detail rows (crbillb) and locates
 * the detail row for the source type, with RB stored under RA. It moves the amount on that row's
 * add or reduce side according to the type, and gives payAmount back to the accounts-receivable
 * detail row when there is one. Unless the source is itself AR, it posts the difference to the
 * receivable ledger. Finally it resets the header Amount_ to the sum of all detail amounts.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.ar.services.ArCancelHistorySource;
import site.diteng.common.ar.services.ArCancelHistorySourceRecord;
import site.diteng.common.ar.services.book.ARAmountBook;
import site.diteng.common.ar.services.book.data.ARAmountData;
import site.diteng.common.ar.services.book.data.VipAmountData;

@Component
public class ArCancelHistorySourceImpl implements ArCancelHistorySource {

    @Override
    public DataSet cancelHistorySource(IHandle handle, ArCancelHistorySourceRecord headIn) throws DataException {
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery dsH = new MysqlQuery(handle);
            MysqlQuery dsB = new MysqlQuery(handle);
            // Resolved from the original tb before the RB to RA rewrite below, so the switch still
            // sees RB while the row lookup uses RA; an unknown type throws before any query runs.
            TBType tbType = TBType.ofElseThrow(headIn.tb);

            openTranDetail(handle, dsH, dsB, headIn.tbNo);
            // This rewrite changes the caller's record as well.
            if (headIn.tb.equals(TBType.RB.name()))
                headIn.tb = TBType.RA.name();
            // locate moves the cursor to the first matching row, and only that row is edited by
            // the switch.
            if (!dsB.locate("SrcTB_", headIn.tb))
                throw new DataValidateException(String.format(Lang.as("找不到来源类别为 %s 的明细"), headIn.tb));
            dsB.edit();

            switch (tbType) {
                case BE:
                case BC: // appBillBill
                case RB:
                case RA:
                    // Amount_ is computed after AddAmount_ is set, so it reads the new value: Add
                    // 500, Reduce 100, amount 200 gives Add 300, Amount_ 200.
                    dsB.setValue("AddAmount_", dsB.getDouble("AddAmount_") - headIn.amount);
                    dsB.setValue("Amount_", dsB.getDouble("AddAmount_") - dsB.getDouble("ReduceAmount_"));
                    break;
                case AG:
                case AI:// appIncomeStatement
                case AR:
                    // Here the amount raises the reduce side instead: Add 500, Reduce 100, amount
                    // 200 gives Reduce 300, Amount_ 200.
                    dsB.setValue("ReduceAmount_", dsB.getDouble("ReduceAmount_") + headIn.amount);
                    dsB.setValue("Amount_", dsB.getDouble("AddAmount_") - dsB.getDouble("ReduceAmount_"));
                    break;
                default:
                    // Any other type throws before commit, so nothing is saved.
                    throw new IllegalArgumentException("Unexpected value: " + dsB.getString(headIn.tbNo));
            }
            dsB.post();

            // 若金额为0或不存在应收帐款明细的不用修改
            if (dsB.locate("SrcTB_", TBType.AR.name()) && headIn.payAmount != 0) {
                dsB.edit();
                dsB.setValue("ReduceAmount_", dsB.getDouble("ReduceAmount_") - headIn.payAmount);
                dsB.setValue("Amount_", dsB.getDouble("AddAmount_") - dsB.getDouble("ReduceAmount_"));
                dsB.post();
            }
            // 应收账款写入总账
            if (tbType != TBType.AR) {
                runARAmountBook(handle, dsH, headIn.amount, headIn.payAmount, headIn.cusCode, headIn.cardNo);
            }

            // Summed after both edits, so the header total includes the changed rows.
            double sum = dsB.records().stream().mapToDouble(item -> item.getDouble("Amount_")).sum();
            dsH.edit();
            dsH.setValue("Amount_", sum);
            dsH.post();

            tx.commit();
        }

        return new DataSet().setState(1);
    }

    /**
     * Throws when the header is missing; an empty detail set is not checked here and instead makes
     * the locate in cancelHistorySource fail.
     */
    private void openTranDetail(IHandle handle, MysqlQuery dsH, MysqlQuery dsB, String tbNo)
            throws DataValidateException {
        dsH.clear();
        dsH.add("select * from %s", "crbillh");
        SqlWhere where = dsH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo);
        where.build();
        dsH.open();

        if (dsH.eof()) {
            throw new DataValidateException(String.format(Lang.as("找不到单据编号：%s"), tbNo));
        }

        dsB.clear();
        dsB.add("select * from %s", "crbillb");
        SqlWhere where2 = dsB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo);
        where2.build();
        dsB.open();
    }

    // 应收账款写入总账
    private void runARAmountBook(IHandle handle, MysqlQuery dsH, double amount, double payAmount, String cusCode,
                                 String cardNo) throws DataException {
        UpdateManager um = new UpdateManager(handle);
        // The book month comes from the statement date, not from the current date.
        um.setBookMonth(dsH.getFastDate("TBDate_").getYearMonth());
        um.addBook(new ARAmountBook());
        // Example: amount 200 and payAmount 50 give billAmount -150, and the diff amount becomes
        // -50.
        double billAmount = (amount - payAmount) * -1.0;
        // 有卡券单号，则按卡券总帐核算
        if (!Utils.isEmpty(cardNo)) {
            VipAmountData arData = um.add(new VipAmountData());
            arData.setCusCode(cusCode);
            arData.setCardNo(cardNo);
            arData.setCurrency(dsH.getString("Currency_"));
            arData.setDate(dsH.getFastDate("TBDate_"));
            arData.setDiffAmount(payAmount * -1.0);
            arData.setBillAmount(billAmount);
        } else {
            ARAmountData arData = um.add(new ARAmountData());
            arData.setCusCode(cusCode);
            arData.setDate(dsH.getFastDate("TBDate_"));
            arData.setCurrency(dsH.getString("Currency_"));
            arData.setDiffAmount(payAmount * -1.0);
            arData.setBillAmount(billAmount);
        }
        um.execute();
    }
}
