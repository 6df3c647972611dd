/*
 * Turns finalized purchase documents of type AB in TranA2H into daily summary entries, and on
 * request into the per-document detail behind each entry. executeAppend reads only documents dated
 * tbDateFrom. It posts each one to the 130 purchase-amount line and also to either the 200 cash
 * line or the 140 payable line. getDetail rereads the tbDateFrom to tbDateTo range and repeats the
 * same split for one chosen line. Both queries narrow to recent documents when the hide-history
 * option is on.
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

public class TTodayAB extends TTodayBase {

    @Override
    public void executeAppend() {
        cdsTotal.field = "ABAmount_";
        // 进货金额:
        MysqlQuery cdsSrc = new MysqlQuery(this);
        cdsSrc.add("select PayType_,TOriAmount_");
        cdsSrc.add("from %s", "TranA2H");
        cdsSrc.add("where CorpNo_='%s' and TBDate_='%s'", getCorpNo(), tbDateFrom);
        cdsSrc.add("and TB_='%s' and Final_=1", TBType.AB.name());
        // When the hide-history option returns true it fills ADay with a day count, and the added
        // clause keeps only documents dated on or after today minus that many days.
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            cdsSrc.add("and TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString());
        }
        cdsSrc.open();
        while (cdsSrc.fetch()) {
            if (cdsSrc.getInt("PayType_") == 0) {
                cdsTotal.append(200, "", Lang.as("现金收支"), -cdsSrc.getDouble("TOriAmount_"));
            } else {
                cdsTotal.append(140, "", Lang.as("应付帐款"), cdsSrc.getDouble("TOriAmount_"));
            }
            cdsTotal.append(130, "", Lang.as("进货金额"), cdsSrc.getDouble("TOriAmount_"));
        }
    }

    @Override
    public void getDetail(TTodayDetailRecord detail, int objType, String objCode) throws DataException {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TB_,TBDate_,TBNo_,PayType_,TOriAmount_,Remark_,SupCode_");
        cdsTmp.add("from %s", "TranA2H");
        cdsTmp.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s' and TB_='%s' and Final_=1", getCorpNo(),
                this.tbDateFrom, this.tbDateTo, TBType.AB.name());
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            cdsTmp.add("and TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString());
        }
        cdsTmp.open();
        while (cdsTmp.fetch()) {
            // objCode is not used here; objType alone picks which rows count, following the split
            // in executeAppend, and any other objType adds nothing.
            switch (objType) {
            case 130: // 进货金额
                detail.append(cdsTmp, cdsTmp.getDouble("TOriAmount_"));
                break;
            case 140: // 应付帐款
                if (cdsTmp.getInt("PayType_") != 0) {
                    detail.append(cdsTmp, cdsTmp.getDouble("TOriAmount_"));
                }
                break;
            case 200: // 现金收支
                if (cdsTmp.getInt("PayType_") == 0) {
                    detail.append(cdsTmp, -cdsTmp.getDouble("TOriAmount_"));
                }
                break;
            }
        }
    }

    @Override
    public String getTBName() {
        return Lang.as("进货单");
    }

}
