/*
 * Feeds the payables book with supplier amounts from final asset bills. open must run before
 * output: it builds and opens the query for the batch's company and dates, and output turns each
 * fetched row into an amount entry added to the book list.
 */
package com.sytenix.pa.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import cn.cerc.mis.book.IBookSource;

import site.diteng.common.ap.services.book.data.APAmountData;
import site.diteng.common.cash.other.CurrencyRate;

/**
 * 供应商资产与应付模块对接逻辑实现类
 */
public class WareafH implements IBookSource {

     /**
      * Shared between open and output; output reads onward from where open left the cursor.
      */
     private MysqlQuery ds;
    private CurrencyRate rate = new CurrencyRate();
    @Override
    public void open(BatchManager manage) {
        ds = new MysqlQuery(manage);
        ds.add("select SupCode_,TBDate_,TOriAmount_ from %s", new Object[]{"ware_afh"});
        ds.add("where CorpNo_='%s'", new Object[]{manage.getCorpNo()});
        // A month other than the current one bounds dates on both sides; the current month is
        // limited only by its start date.
        if(!manage.getBookMonth().equals(new Datetime().getYearMonth()))
            ds.add("and TBDate_ between '%s' and '%s'", new Object[]{manage.getDateFrom(), manage.getDateTo()});
        else ds.add("and TBDate_ >= '%s'", new Object[]{manage.getDateFrom()});
        // Only final bills with a non-empty bill number are booked.
        ds.add("and BillNo_ <> '' and BillNo_ is not null and Final_=1 ");
        ds.open();
    }

    @Override
    public void output(BookDataList list) throws Exception {
        while (ds.fetch()) {
            String supCode = ds.getString("SupCode_");
            APAmountData apData = new APAmountData();
            apData.setObjCode(supCode);
            apData.setDate(ds.getFastDate("TBDate_"));
            // Each entry uses the default currency, and TOriAmount_ is added unchanged.
            apData.setCurrency(rate.DefaultCurrency());
            apData.setAddAmount(ds.getDouble("TOriAmount_"));
            list.add(apData);
        }
    }
}
