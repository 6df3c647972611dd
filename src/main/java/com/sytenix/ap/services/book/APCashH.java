/*
 * Book source that turns finalized APCashH payment records in the manager's date window into bank
 * cash-flow entries and, for offset payments, AP balance adjustments. open() must run first to
 * load the rows into ds; output() then walks them once and clears the query.
 */
package com.sytenix.ap.services.book;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import cn.cerc.mis.book.IBookSource;

import site.diteng.common.ap.services.book.data.APAmountData;
import site.diteng.common.cash.services.book.data.BankData;

/**
 * 应付单月记账资料的初始化
 *
 * <p>PayType_--0应付账款 1 其它借贷</p>
 */
@LastModified(name = "王五", date = "2023-10-16")
public class APCashH implements IBookSource {
    private MysqlQuery ds;

    @Override
    public void open(BatchManager manage) {
        ds = new MysqlQuery(manage);
        ds.add("select TBDate_,BankName_,OriAmount_,Amount_,Currency_,ObjCode_,Offset_,PayType_ from %s", "APCashH");
        ds.add("where CorpNo_='%s'", manage.getCorpNo());
        // For a past book month the query is bounded by the range; for the current month it is
        // open-ended, so rows dated later this month are still included.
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
            // 处理经营现金流
            BankData data = new BankData();
            data.setBankCode(ds.getString("BankName_"));
            data.setDate(ds.getDatetime("TBDate_"));
            double amount = ds.getDouble("Amount_");
            double oAmount = ds.getDouble("OriAmount_");
            // Rows for "代收账户" have their bank amount forced to 0, so they fall into the inflow
            // branch with an inflow of 0.
            if ("代收账户".equals(ds.getString("BankName_"))) {
                amount = 0.0;
            }
            // A positive Amount_ is money paid out: Amount_ 100 and OriAmount_ 100 give an outflow
            // of 100 and a local end amount of -100. A negative Amount_ -50 gives an inflow of 50
            // and leaves the local end amount unset.
            if (amount > 0) {
                data.setOutAmount(amount);
                data.setLocalEndAmount(oAmount * -1);
            } else {
                data.setInAmount(amount * -1);
            }
            list.add(data);
            // 处理货款抵扣
            if (ds.getBoolean("Offset_") && ds.getInt("PayType_") == 0) {
                APAmountData data2 = new APAmountData();
                data2.setDate(ds.getDatetime("TBDate_"));
                data2.setObjCode(ds.getString("ObjCode_"));
                data2.setCurrency(ds.getString("Currency_"));
                data2.setDiffAmount(ds.getDouble("Amount_"));
                list.add(data2);
            }
        }
        ds.clear();
    }

}
