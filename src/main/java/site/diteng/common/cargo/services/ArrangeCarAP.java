/*
 * Supplies payable movements to an AP book rebuild. open runs a single query over the lines of
 * confirmed (Status_ 1) payable statements whose source type is TC, limited to the batch's dates.
 * output turns each row into one APAmountData booked to the statement's supplier and currency,
 * then clears the query. open must therefore run before output.
 */
package site.diteng.common.cargo.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import cn.cerc.mis.book.IBookSource;

import site.diteng.common.ap.services.book.data.APAmountData;

/**
 * Freight payables of arranged cars (source TB_ TC) for the logistics industry: the effective AP statement
 * lines drawn from arranged cars, booked to the carrier.
 */
public class ArrangeCarAP implements IBookSource {
    private MysqlQuery ds;

    @Override
    public void open(BatchManager manage) {
        ds = new MysqlQuery(manage);
        ds.add("select h.TBDate_,h.SupCode_,h.Currency_,b.Amount_ from %s b", "cpbillb");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "cpbillh");
        ds.add("where b.CorpNo_='%s' and b.SrcTB_='TC' and h.Status_=1", manage.getCorpNo());
        // For a past book month both ends of the range apply. For the current month only the start
        // applies, so statements dated after the range end still count.
        if (!manage.getBookMonth().equals(new Datetime().getYearMonth())) {
            ds.add("and h.TBDate_ between '%s' and '%s'", manage.getDateFrom(), manage.getDateTo());
        } else {
            ds.add("and h.TBDate_ >= '%s'", manage.getDateFrom());
        }
        ds.open();
    }

    @Override
    public void output(BookDataList list) {
        while (ds.fetch()) {
            APAmountData data = new APAmountData();
            data.setDate(ds.getDatetime("TBDate_"));
            data.setObjCode(ds.getString("SupCode_"));
            data.setCurrency(ds.getString("Currency_"));
            data.setAddAmount(ds.getDouble("Amount_"));
            data.setBillAmount(ds.getDouble("Amount_"));
            list.add(data);
        }
        ds.clear();
    }

}
