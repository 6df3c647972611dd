/*
 * Turns purchase receipts and returns into book items for one batch. open builds and runs the
 * query from the batch's corp and period, and output walks the rows once. For each row it adds a
 * cash/bank item for the part paid at once and, unless PayType_ is 0, an AP item.
 */
package com.sytenix.ap.services.book;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import cn.cerc.mis.book.IBookSource;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.ap.services.book.data.APAmountData;
import site.diteng.common.cash.services.book.data.BankData;

/**
 * Reads the corp's final purchase receipts (AB) and purchase returns (BG) of TranA2H and turns each one
 * into AP items (bought on account) and cash/bank items (paid at once).
 *
 * <p>PayType_--0现金 1挂账</p>
 */
public class TranA2H implements IBookSource {
    /**
     * Shared between open and output: open fills it and output empties it at the end, so open must
     * run before each output.
     */
    private MysqlQuery ds;

    @Override
    public void open(BatchManager manage) {
        ds = new MysqlQuery(manage);
        ds.add("select TB_,TBNo_,SupCode_,TBDate_,PayType_,Currency_,Tax_,TOriAmount_,CashAmount_,BankName_");
        ds.add("from %s", "TranA2H");
        ds.add("where CorpNo_='%s' and Final_=1", manage.getCorpNo());
        ds.add("and TB_ in ('%s','%s')", TBType.AB.name(), TBType.BG.name());
        // 非当月按账期起止日期读取，当月读取账期起始日之后的全部记录
        if (!manage.getBookMonth().equals(new Datetime().getYearMonth())) {
            ds.add("and TBDate_ between '%s' and '%s'", manage.getDateFrom(), manage.getDateTo());
        } else {
            ds.add("and TBDate_ >= '%s'", manage.getDateFrom());
        }
        // Past months are bounded at both ends, but the current month has no upper bound, so
        // documents dated after getDateTo are read as well.
        ds.open();
    }

    @Override
    public void output(BookDataList list) {
        while (ds.fetch()) {
            // A return (BG) moves every amount the other way.
            int sign = TBType.BG.name().equals(ds.getString("TB_")) ? -1 : 1;
            // Example: a BG return with TOriAmount_ 100, PayType_ 1, CashAmount_ 30 and no bank
            // name gives a 现金 bank item with InAmount 30, plus an AP item with BackAmount 100,
            // DiffAmount -30 and a negated tax.
            double amount = ds.getDouble("TOriAmount_");
            double cashAmount = ds.getDouble("CashAmount_");
            // 现金进货：全额付现
            if (ds.getInt("PayType_") == 0)
                cashAmount = amount;

            // 付现部分记入资金
            if (cashAmount != 0) {
                BankData data = new BankData();
                data.setDate(ds.getDatetime("TBDate_"));
                String bankName = ds.getString("BankName_");
                data.setBankCode(Utils.isEmpty(bankName) ? Lang.as("现金") : bankName);
                // This check runs after the non-zero test, so a 代收账户 row still adds a bank item,
                // but with amount 0, and its AP item gets DiffAmount 0.
                if ("代收账户".equals(bankName))
                    cashAmount = 0;
                if (sign > 0)
                    data.setOutAmount(cashAmount);
                else
                    data.setInAmount(cashAmount);
                list.add(data);
            }

            // 挂账部分记入应付：进货额只记入本月发生，应付余额由其对账单（CPBillH）记入
            if (ds.getInt("PayType_") != 0) {
                APAmountData data = new APAmountData();
                data.setDate(ds.getDatetime("TBDate_"));
                data.setObjCode(ds.getString("SupCode_"));
                data.setCurrency(ds.getString("Currency_"));
                // AddAmount and BackAmount are stored positive; only DiffAmount and TaxAmount
                // carry the sign.
                if (sign > 0)
                    data.setAddAmount(amount);
                else
                    data.setBackAmount(amount);
                data.setDiffAmount(cashAmount * sign);
                data.setTaxAmount(ds.getDouble("Tax_") * sign);
                list.add(data);
            }
        }
        // Drops the fetched rows once all of them have been turned into items.
        ds.clear();
    }

}
