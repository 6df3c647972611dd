package com.sytenix.accounting.reports.today;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.MysqlQuery;

import site.diteng.common.admin.services.options.user.HideHistory;

public class TTodayAG extends TTodayBase {

    @Override
    public void executeAppend() {
        cdsTotal.field = "AGAmount_";
        // 销售退货:
        MysqlQuery cdsSrc = new MysqlQuery(this);
        // All columns are selected because the loop reads PayType_, CashAmount_, BankAmount_,
        // BankName_, FastAmount_, FastCorpNo_ and Profit_ besides the total amount.
        cdsSrc.add("select * from %s", "TranB2H");
        cdsSrc.add("where CorpNo_='%s' and TBDate_='%s'", getCorpNo(), tbDateFrom);
        cdsSrc.add("and TB_ in ('AG', 'AI') and Final_=1");
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            cdsSrc.add("and TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString());
        }
        cdsSrc.open();
        while (cdsSrc.fetch()) {
            // With PayType_ 0 the whole document amount goes to cash as a negative, and the bank,
            // FastAmount_ and remainder postings are skipped.
            if (cdsSrc.getInt("PayType_") == 0) {
                cdsTotal.append(200, "", Lang.as("现金收支"), -cdsSrc.getDouble("TOriAmount_"));
            } else {
                if (cdsSrc.getDouble("CashAmount_") != 0) {
                    cdsTotal.append(200, "", Lang.as("现金收支"), -cdsSrc.getDouble("CashAmount_"));
                }
                if (cdsSrc.getDouble("BankAmount_") != 0) {
                    saveByBank(cdsSrc.getString("BankName_"), -cdsSrc.getDouble("BankAmount_"));
                }
                if (cdsSrc.getDouble("FastAmount_") != 0) {
                    saveByFast(cdsSrc.getString("FastCorpNo_"), -cdsSrc.getDouble("FastAmount_"));
                }
                double amount = cdsSrc.getDouble("TOriAmount_") - cdsSrc.getDouble("CashAmount_")
                        - cdsSrc.getDouble("BankAmount_") - cdsSrc.getDouble("FastAmount_");
                if (amount > 0) {
                    cdsTotal.append(110, "", Lang.as("应收账款"), -amount);
                } else {
                    cdsTotal.append(150, "", Lang.as("预收账款"), -amount);
                }
            }
            cdsTotal.append(100, "", Lang.as("销售金额"), -cdsSrc.getDouble("TOriAmount_"));
            // Profit_ is taken with its stored sign, unlike the other lines.
            cdsTotal.append(120, "", Lang.as("销售毛利"), cdsSrc.getDouble("Profit_"));
        }
    }

    @Override
    public void getDetail(TTodayDetailRecord detail, int objType, String objCode) throws DataException {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TB_,TBNo_,TBDate_,PayType_,TOriAmount_,CashAmount_,BankName_,BankAmount_,");
        cdsTmp.add("FastCorpNo_,FastAmount_,Profit_,Remark_,PayRemark_,CusCode_,BillNo_");
        cdsTmp.add("from %s", "TranB2H");
        cdsTmp.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s' and TB_ in('AG', 'AI') and Final_=1",
                getCorpNo(), tbDateFrom, tbDateTo);
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            cdsTmp.add("and TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString());
        }
        cdsTmp.open();
        while (cdsTmp.fetch()) {
            if (cdsTmp.getInt("PayType_") == 0) {
                if (objType == 200)
                    detail.append(cdsTmp, -cdsTmp.getDouble("TOriAmount_"));
            } else {
                double amount = 0;
                switch (objType) {
                case 110:
                    amount = cdsTmp.getDouble("TOriAmount_") - cdsTmp.getDouble("CashAmount_")
                            - cdsTmp.getDouble("BankAmount_") - cdsTmp.getDouble("FastAmount_");
                    if (amount > 0)
                        detail.append(cdsTmp, -amount);
                    break;
                case 150:
                    amount = cdsTmp.getDouble("TOriAmount_") - cdsTmp.getDouble("CashAmount_")
                            - cdsTmp.getDouble("BankAmount_") - cdsTmp.getDouble("FastAmount_");
                    // Only a negative remainder is listed under 150, so a remainder of exactly
                    // zero shows in neither the 110 nor the 150 detail.
                    if (amount < 0)
                        detail.append(cdsTmp, -amount);
                    break;
                case 200:
                    detail.append(cdsTmp, -cdsTmp.getDouble("CashAmount_"));
                    break;
                case 210:
                    if (cdsTmp.getString("BankName_").equals(objCode))
                        detail.append(cdsTmp, -cdsTmp.getDouble("BankAmount_"));
                    break;
                case 220:
                    if (cdsTmp.getString("FastCorpNo_").equals(objCode))
                        detail.append(cdsTmp, -cdsTmp.getDouble("FastAmount_"));
                    break;
                }
            }
            switch (objType) {
            case 100:
                detail.append(cdsTmp, -cdsTmp.getDouble("TOriAmount_"));
                break;
            case 120:
                detail.append(cdsTmp, cdsTmp.getDouble("Profit_"));
                break;
            }
        }
    }

    @Override
    public String getTBName() {
        return Lang.as("销售退货单");
    }

}
