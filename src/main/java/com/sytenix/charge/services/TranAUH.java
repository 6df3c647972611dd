/*
 * Supplies payable amounts to a book run from finalized office supply bill headers. open queries
 * the headers for the run's corp and period, and output turns each fetched row into an
 * APAmountData entry. open must run before output, since output reads the query that open creates.
 */
package com.sytenix.charge.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import cn.cerc.mis.book.IBookSource;

import site.diteng.common.ap.services.book.data.APAmountData;
import site.diteng.common.cash.other.CurrencyRate;

@LastModified(name = "陈晓", date = "2023-12-19")
public class TranAUH implements IBookSource {
    private MysqlQuery ds;
    private CurrencyRate rate = new CurrencyRate();
    
    @Override
    public void open(BatchManager manage) {
        ds = new MysqlQuery(manage);
        ds.add("select SupCode_,TBDate_,TOriAmount_ from %s", "t_office_supply_h");
        ds.add("where CorpNo_='%s'", manage.getCorpNo());
        // A past book month is bounded at both ends, while the current month is bounded only at
        // its start, so bills dated after getDateTo are still taken.
        if (!manage.getBookMonth().equals(new Datetime().getYearMonth()))
            ds.add("and TBDate_ between '%s' and '%s'", manage.getDateFrom(), manage.getDateTo());
        else
            ds.add("and TBDate_ >= '%s'", manage.getDateFrom());
        // Only headers with a bill number and Final_ = 1 are booked.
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
            // Each amount is booked in the default currency as an addition for the supplier.
            apData.setCurrency(rate.DefaultCurrency());
            apData.setAddAmount(ds.getDouble("TOriAmount_"));
            list.add(apData);
        }
    }
}
