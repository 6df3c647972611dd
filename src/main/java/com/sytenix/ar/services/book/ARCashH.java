/*
 * Feeds the month's receipts into the book run. open selects the corp's final receipts of the book
 * month, and output must run after it. output turns each receipt into a bank movement and, when
 * the receipt is offset, also into a movement of the customer's receivable or of a member card.
 * All of these are appended to the list, and the query is cleared at the end.
 */
package com.sytenix.ar.services.book;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import cn.cerc.mis.book.IBookSource;

import site.diteng.common.ar.services.book.data.ARAmountData;
import site.diteng.common.ar.services.book.data.VipAmountData;
import site.diteng.common.cash.services.book.data.BankData;

/**
 * 收款单月记账资料的初始化: each confirmed receipt of the month moves its bank account, and once offset
 * the customer's receivable (or the member card of a retail receipt).
 */
public class ARCashH implements IBookSource {
    /**
     * Filled by open, read and then cleared by output.
     */
    private MysqlQuery ds;

    @Override
    public void open(BatchManager manage) {
        ds = new MysqlQuery(manage);
        ds.add("select TBDate_,BankName_,OriAmount_,Amount_,RemainAmount_,Currency_,ObjCode_,CardNo_,IsBE_,Offset_ from %s",
                "ARCashH");
        ds.add("where CorpNo_='%s'", manage.getCorpNo());
        // For the current month, only the start date bounds the query, so receipts dated later are
        // included as well.
        if (!manage.getBookMonth().equals(new Datetime().getYearMonth())) {
            ds.add("and TBDate_ between '%s' and '%s'", manage.getDateFrom(), manage.getDateTo());
        } else {
            ds.add("and TBDate_ >= '%s'", manage.getDateFrom());
        }
        ds.add("and Final_=1");
        ds.open();
    }

    @Override
    public void output(BookDataList list) {
        while (ds.fetch()) {
            BankData data = new BankData();
            data.setBankCode(ds.getString("BankName_"));
            data.setDate(ds.getDatetime("TBDate_"));
            // The sign of Amount_ picks the branch. For example, -50 becomes OutAmount 50, and a
            // zeroed amount falls into the out branch as 0. OriAmount_ goes to LocalEndAmount in
            // both branches.
            double amount = ds.getDouble("Amount_");
            // Receipts into the collection account do not move a bank.
            if ("代收账户".equals(ds.getString("BankName_")))
                amount = 0.0;
            if (amount > 0) {
                data.setInAmount(amount);
                data.setLocalEndAmount(ds.getDouble("OriAmount_"));
            } else {
                data.setOutAmount(amount * -1);
                data.setLocalEndAmount(ds.getDouble("OriAmount_"));
            }
            list.add(data);
            // A receipt that is not offset stops after its bank movement.
            if (!ds.getBoolean("Offset_"))
                continue;
            // Only a receipt with nothing left to apply moves the bill balance.
            boolean billed = ds.getDouble("RemainAmount_") == 0;
            // IsBE_ receipts move the member card named by CardNo_; all others move the customer's
            // receivable.
            if (ds.getBoolean("IsBE_")) {
                VipAmountData vip = new VipAmountData();
                vip.setCusCode(ds.getString("ObjCode_"));
                vip.setCardNo(ds.getString("CardNo_"));
                vip.setCurrency(ds.getString("Currency_"));
                vip.setDate(ds.getDatetime("TBDate_"));
                vip.setDiffAmount(ds.getDouble("Amount_"));
                if (billed)
                    vip.setBillAmount(ds.getDouble("Amount_") * -1);
                list.add(vip);
            } else {
                ARAmountData ar = new ARAmountData();
                ar.setCusCode(ds.getString("ObjCode_"));
                ar.setCurrency(ds.getString("Currency_"));
                ar.setDate(ds.getDatetime("TBDate_"));
                ar.setDiffAmount(ds.getDouble("Amount_"));
                if (billed) {
                    // For example, a fully applied receipt of 200 gives DiffAmount 200, BillAmount
                    // -200 and BackCrCpAmount 200. The AR book adds BillAmount into EndAmount_, so
                    // the customer's balance drops by 200.
                    ar.setBillAmount(ds.getDouble("Amount_") * -1);
                    ar.setBackCrCpAmount(ds.getDouble("Amount_"));
                }
                list.add(ar);
            }
        }
        // Releases the rows once they are turned into book data, so a second output call emits
        // nothing.
        ds.clear();
    }

}
