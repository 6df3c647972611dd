/*
 * Feeds the monthly book batch with confirmed sales documents from TranB1H. open() selects the
 * company's rows with Final_=1 within the book month's dates. output() turns each row into entries
 * on the list: cash and bank receipts become BankData, and when PayType_ is not 0 the row also
 * yields a receivable (ARAmountData) and a credit line entry (CreditLineData). open() must be
 * called before output(), which walks the query to its end and then clears it.
 */
package site.diteng.common.ord.services.book;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import cn.cerc.mis.book.IBookSource;

import site.diteng.common.ar.services.book.data.ARAmountData;
import site.diteng.common.ar.services.book.data.CreditLineData;
import site.diteng.common.cash.services.book.data.BankData;

/**
 * 销售记录 of the month (final TranB1H): a sale on credit raises the customer's receivable and lowers its
 * credit line; what is paid at once (cash, bank) goes to the cash and bank books.
 */
public class TranB1H implements IBookSource {
    private MysqlQuery ds;

    @Override
    public void open(BatchManager manage) {
        ds = new MysqlQuery(manage);
        ds.add("select TB_,TBNo_,TBDate_,CusCode_,PayType_,Currency_,Tax_,TOriAmount_,CashAmount_,BankName_,BankAmount_ from %s",
                "TranB1H");
        ds.add("where CorpNo_='%s' and Final_=1", manage.getCorpNo());
        // For a past book month the dates are bounded on both sides. For the current month only
        // the start date applies, so rows dated after getDateTo() are included too.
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
            double cash = ds.getDouble("CashAmount_");
            double bank = ds.getDouble("BankAmount_");
            // A zero amount produces no entry. Cash is booked under the cash code, and bank money
            // under the row's BankName_.
            if (cash != 0) {
                BankData data = new BankData();
                data.setDate(ds.getDatetime("TBDate_"));
                data.setBankCode(Lang.as("现金"));
                data.setInAmount(cash);
                list.add(data);
            }
            if (bank != 0) {
                BankData data = new BankData();
                data.setDate(ds.getDatetime("TBDate_"));
                data.setBankCode(ds.getString("BankName_"));
                // A bank row named 代收账户 still produces an entry, but its in amount is 0.
                data.setInAmount("代收账户".equals(ds.getString("BankName_")) ? 0 : bank);
                list.add(data);
            }
            // Rows with PayType_ 0 end after their cash and bank entries; no receivable or credit
            // line entry is made for them.
            if (ds.getInt("PayType_") == 0)
                continue;
            // 赊销: the part not paid at once is owed
            double amount = ds.getDouble("TOriAmount_") - cash - bank;
            // Example: TOriAmount_ 1000, CashAmount_ 200 and BankAmount_ 300 give a receivable
            // entry with add amount 1000 and diff amount 500, plus a credit line entry of 500, the
            // part still owed.
            ARAmountData ar = new ARAmountData();
            ar.setDate(ds.getDatetime("TBDate_"));
            ar.setCusCode(ds.getString("CusCode_"));
            ar.setCurrency(ds.getString("Currency_"));
            ar.setAddAmount(ds.getDouble("TOriAmount_"));
            ar.setDiffAmount(cash + bank);
            ar.setTaxAmount(ds.getDouble("Tax_"));
            list.add(ar);

            CreditLineData credit = new CreditLineData();
            credit.setDate(ds.getDatetime("TBDate_"));
            credit.setCusCode(ds.getString("CusCode_"));
            credit.setAmount(amount);
            list.add(credit);
        }
        // The rows are released once the list is filled, so a second output() without open() adds
        // nothing.
        ds.clear();
    }
}
