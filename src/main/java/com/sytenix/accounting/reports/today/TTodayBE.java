/*
 * Builds the retail-sale lines of a daily summary from TranB2H rows whose TB_ is BE and that are
 * final. executeAppend posts one day's receipts into the shared total record, split across cash,
 * bank, agent and receivable or prepaid items, plus sales amount and profit. getDetail lists the
 * retail documents behind one chosen item over the from–to date range, using the same split rules
 * so each list matches its total.
 */
package com.sytenix.accounting.reports.today;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.MysqlQuery;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.user.HideHistory;

public class TTodayBE extends TTodayBase {

    @Override
    public void executeAppend() {
        // Set before the query so every append below is made with this field in place.
        cdsTotal.field = "BEAmount_";
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TBNo_,PayType_,TOriAmount_,CashAmount_,BankName_,BankAmount_,FastCorpNo_,FastAmount_,");
        cdsTmp.add("Profit_,CusCode_,BillNo_ from %s", "TranB2H");
        // The TB_ filter limits TranB2H to retail documents; other document types in that table
        // are ignored.
        cdsTmp.add("where CorpNo_='%s' and TBDate_='%s' and TB_='%s' and Final_=1", getCorpNo(), tbDateFrom,
                TBType.BE.name());
        Variant ADay = new Variant();
        // Optional cut-off: with a day count of 7 in ADay, rows dated before today minus 7 days
        // are excluded.
        if (HideHistory.isHideHistoryData(this, ADay)) {
            cdsTmp.add("and TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString());
        }
        cdsTmp.open();
        while (cdsTmp.fetch()) {
            if (cdsTmp.getInt("PayType_") == 0) {
                /* 现金销售 */
                cdsTotal.append(TOT_CASH, "", Lang.as("现金收支"), cdsTmp.getDouble("TOriAmount_"));
            } else {
                // Non-cash documents may combine several payment methods; each nonzero one becomes
                // its own line.
                if (cdsTmp.getDouble("CashAmount_") != 0)
                    cdsTotal.append(TOT_CASH, "", Lang.as("现金收支"), cdsTmp.getDouble("CashAmount_"));
                if (cdsTmp.getDouble("BankAmount_") != 0)
                    saveByBank(cdsTmp.getString("BankName_"), cdsTmp.getDouble("BankAmount_"));
                if (cdsTmp.getDouble("FastAmount_") != 0)
                    saveByFast(cdsTmp.getString("FastCorpNo_"), cdsTmp.getDouble("FastAmount_"));
                // Total 500 paid with cash 200 and agent 300 leaves 0, which goes to the prepaid
                // item; total 500 with bank 450 leaves 50 receivable.
                double amount = cdsTmp.getDouble("TOriAmount_") - cdsTmp.getDouble("CashAmount_")
                        - cdsTmp.getDouble("BankAmount_") - cdsTmp.getDouble("FastAmount_");
                if (amount > 0)
                    cdsTotal.append(TOT_AR_PAID, "", Lang.as("应收账款"), amount);
                else
                    cdsTotal.append(TOT_AR_PREPAID, "", Lang.as("预收账款"), amount);
            }
            cdsTotal.append(TOT_AR_TOTAL, "", Lang.as("销售金额"), cdsTmp.getDouble("TOriAmount_"));
            // Profit is rounded with Utils.roundTo before posting, whereas getDetail lists the raw
            // Profit_.
            cdsTotal.append(TOT_PROFIT, "", Lang.as("销售毛利"), Utils.roundTo(cdsTmp.getDouble("Profit_"), -4));
        }
    }

    @Override
    public void getDetail(TTodayDetailRecord detail, int objType, String objCode) throws DataException {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TB_,TBNo_,PayType_,TOriAmount_,CashAmount_,BankName_,BankAmount_,FastCorpNo_,FastAmount_,");
        cdsTmp.add("TBDate_,Profit_,Remark_,PayRemark_,CusCode_,BillNo_");
        cdsTmp.add("from %s", "TranB2H");
        // BETWEEN includes both end dates, so a one-day report needs tbDateFrom equal to tbDateTo.
        cdsTmp.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s' and TB_='%s' and Final_=1", getCorpNo(),
                tbDateFrom, tbDateTo, TBType.BE.name());
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            cdsTmp.add("and TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString());
        }
        cdsTmp.open();
        while (cdsTmp.fetch()) {
            if (cdsTmp.getInt("PayType_") == 0) {
                // A cash-sale document appears only under the cash item, plus the sales and profit
                // items below.
                if (objType == TOT_CASH)
                    detail.append(cdsTmp, cdsTmp.getDouble("TOriAmount_"));
            } else {
                // Recomputed per case so the receivable and prepaid lists split rows the same way
                // executeAppend does.
                double amount = 0;
                switch (objType) {
                    case TOT_AR_PAID:
                        amount = cdsTmp.getDouble("TOriAmount_") - cdsTmp.getDouble("CashAmount_")
                                - cdsTmp.getDouble("BankAmount_") - cdsTmp.getDouble("FastAmount_");
                        if (amount > 0)
                            detail.append(cdsTmp, amount);
                        break;
                    case TOT_AR_PREPAID:
                        amount = cdsTmp.getDouble("TOriAmount_") - cdsTmp.getDouble("CashAmount_")
                                - cdsTmp.getDouble("BankAmount_") - cdsTmp.getDouble("FastAmount_");
                        // A strictly negative remainder is listed; zero is not, which matches
                        // append skipping zero amounts anyway.
                        if (amount < 0)
                            detail.append(cdsTmp, amount);
                        break;
                    case TOT_CASH:
                        detail.append(cdsTmp, cdsTmp.getDouble("CashAmount_"));
                        break;
                    case TOT_BANK:
                        // Matches the bank name that saveByBank recorded as the item code.
                        if (cdsTmp.getString("BankName_").equals(objCode))
                            detail.append(cdsTmp, cdsTmp.getDouble("BankAmount_"));
                        break;
                    case TOT_FAST:
                        if (cdsTmp.getString("FastCorpNo_").equals(objCode))
                            detail.append(cdsTmp, cdsTmp.getDouble("FastAmount_"));
                        break;
                }
            }
            // Sales and profit rows are listed for every document, cash or not.
            switch (objType) {
                case TOT_AR_TOTAL:
                    detail.append(cdsTmp, cdsTmp.getDouble("TOriAmount_"));
                    break;
                case TOT_PROFIT:
                    detail.append(cdsTmp, cdsTmp.getDouble("Profit_"));
                    break;
            }
        }
    }

    @Override
    public String getTBName() {
        // Display name for this document type.
        return Lang.as("零售单");
    }

}
