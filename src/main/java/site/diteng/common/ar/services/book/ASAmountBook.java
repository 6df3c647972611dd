/*
 * Reuses the buffering and monthly update of ARAmountBook, changing only the TB_ its rows carry
 * and which movements it accepts.
 */
package site.diteng.common.ar.services.book;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.IBookData;

import site.diteng.common.ar.services.book.data.ARAmountData;
import site.diteng.common.ar.services.book.data.VipAmountData;

/**
 * The AR sub-ledger (TB_ AS) in ARAPamount: member card movements of any customer, and the AR movements of
 * the directly run customers (cusinfo.SalesMode_ 1).
 */
public class ASAmountBook extends ARAmountBook {
    private MysqlQuery dsCus;

    @Override
    protected String tb() {
        return "AS";
    }

    /**
     * VipAmountData counts for any customer, and ARAmountData only for a customer in the
     * SalesMode_ 1 list. Anything else gives null, so enroll leaves it out of this book.
     */
    @Override
    protected String objCode(IBookData bookData) {
        if (bookData instanceof VipAmountData data)
            return data.getCusCode();
        if (bookData instanceof ARAmountData data)
            return getCusInfo(data.getCusCode()) == null ? null : data.getCusCode();
        return null;
    }

    private DataRow getCusInfo(String cusCode) {
        // The customer list is loaded the first time it is needed and kept for the life of this
        // object, so every later lookup uses that snapshot.
        if (dsCus == null) {
            dsCus = new MysqlQuery(getManage());
            dsCus.add("select Code_ from %s", "cusinfo");
            dsCus.add("where CorpNo_='%s' and SalesMode_=1", getManage().getCorpNo());
            dsCus.open();
        }
        return dsCus.lookup("Code_", cusCode);
    }
}
