/*
 * As an IBookSource, open queries the documents for the BatchManager's corp and period, and output
 * turns each row into a BankData entry. Output reads the query that open leaves in ds, so open
 * must run first.
 */
package site.diteng.common.stock.bo;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import cn.cerc.mis.book.IBookSource;

import site.diteng.common.cash.services.book.data.BankData;

/**
 * Reads the corp's final stock documents of TranC2H; the cash they carry (CashAmount_) is paid out of
 * the cash account.
 */
public class TranC2H implements IBookSource {
    private MysqlQuery ds;

    @Override
    public void open(BatchManager manage) {
        ds = new MysqlQuery(manage);
        ds.add("select TBNo_,TB_,TBDate_,CashAmount_ from %s", "TranC2H");
        ds.add("where CorpNo_='%s' and Final_=1 and CashAmount_<>0", manage.getCorpNo());
        // For the current book month only the lower date bound applies, so documents dated after
        // DateTo in that month still count, while any other month is limited to DateFrom through
        // DateTo.
        if (!manage.getBookMonth().equals(new Datetime().getYearMonth())) {
            ds.add("and TBDate_ between '%s' and '%s'", manage.getDateFrom(), manage.getDateTo());
        } else {
            ds.add("and TBDate_ >= '%s'", manage.getDateFrom());
        }
        ds.open();
    }

    @Override
    public void output(BookDataList list) {
        while (ds.fetch()) {
            BankData data = new BankData();
            data.setDate(ds.getDatetime("TBDate_"));
            data.setBankCode(Lang.as("现金"));
            double amount = ds.getDouble("CashAmount_");
            // The query filters out zero amounts, so the else branch gets only negatives: a
            // CashAmount_ of -50 becomes InAmount 50, while 50 becomes OutAmount 50.
            if (amount > 0)
                data.setOutAmount(amount);
            else
                data.setInAmount(amount * -1);
            list.add(data);
        }
        ds.clear();
    }

}
