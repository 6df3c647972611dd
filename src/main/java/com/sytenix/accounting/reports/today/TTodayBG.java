/*
 * Builds the purchase-return lines of a daily summary from final TranA2H rows whose TB_ is BG.
 * executeAppend posts each return as cash when PayType_ is 0, otherwise against accounts payable,
 * and always into the purchase total; payable items carry the amount negated. getDetail lists the
 * returns behind the cash, payable or purchase-total item over the date range with the same signs.
 */
package com.sytenix.accounting.reports.today;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.MysqlQuery;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.user.HideHistory;

public class TTodayBG extends TTodayBase {

    @Override
    public void executeAppend() {
        cdsTotal.field = "BGAmount_";
        MysqlQuery cdsSrc = new MysqlQuery(this);
        // Only pay type and total are read, since returns are not split across payment methods.
        cdsSrc.add(
                "select PayType_,TOriAmount_ from %s where CorpNo_='%s' and TBDate_='%s' and TB_='%s' and Final_=1",
                "TranA2H", getCorpNo(), tbDateFrom, TBType.BG.name());
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            cdsSrc.add("and TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString());
        }
        cdsSrc.open();
        while (cdsSrc.fetch()) {
            // A 500 return paid in cash posts +500 cash and -500 purchase total; on credit it
            // posts -500 payable and -500 purchase total.
            if (cdsSrc.getInt("PayType_") == 0) {
                cdsTotal.append(TOT_CASH, "", Lang.as("现金收支"), cdsSrc.getDouble("TOriAmount_"));
            } else
                cdsTotal.append(TOT_AP_PAID, "", Lang.as("应付帐款"), -cdsSrc.getDouble("TOriAmount_"));
            cdsTotal.append(TOT_AP_TOTAL, "", Lang.as("进货金额"), -cdsSrc.getDouble("TOriAmount_"));
        }
    }

    @Override
    public void getDetail(TTodayDetailRecord detail, int objType, String objCode) throws DataException {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TB_,TBNo_,TBDate_,PayType_,TOriAmount_,Remark_,SupCode_");
        cdsTmp.add("from %s", "TranA2H");
        cdsTmp.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s'", getCorpNo(), tbDateFrom, tbDateTo);
        cdsTmp.add("and TB_='%s' and Final_=1", TBType.BG.name());
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            cdsTmp.add("and TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString());
        }
        cdsTmp.open();
        while (cdsTmp.fetch()) {
            // Only these three items have rows here; any other objType yields an empty list.
            switch (objType) {
                case TOT_CASH:
                    if (cdsTmp.getInt("PayType_") == 0)
                        detail.append(cdsTmp, cdsTmp.getDouble("TOriAmount_"));
                    break;
                case TOT_AP_TOTAL:
                    // Negated to match the signs posted by executeAppend.
                    detail.append(cdsTmp, -cdsTmp.getDouble("TOriAmount_"));
                    break;
                case TOT_AP_PAID:
                    if (cdsTmp.getInt("PayType_") != 0)
                        detail.append(cdsTmp, -cdsTmp.getDouble("TOriAmount_"));
                    break;
            }
        }
    }

    @Override
    public String getTBName() {
        return Lang.as("进货退回单");
    }

}
