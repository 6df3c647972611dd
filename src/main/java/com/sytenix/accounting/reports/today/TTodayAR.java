package com.sytenix.accounting.reports.today;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.MysqlQuery;

import site.diteng.common.admin.services.options.user.HideHistory;

public class TTodayAR extends TTodayBase {

    @Override
    public void executeAppend() {
        cdsTotal.field = "ARAmount_";
        // 收款金额:
        MysqlQuery cdsSrc = new MysqlQuery(this);
        cdsSrc.add("select BankName_,OriAmount_");
        cdsSrc.add("from %s", "ARCashH");
        cdsSrc.add("where CorpNo_='%s' and TBDate_='%s' and Final_=1", getCorpNo(), tbDateFrom);
        // Receipts that carry a BCNo_ are left out here, so they do not reach the bank line.
        cdsSrc.add("and (BCNo_='' or BCNo_ is null)");
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            cdsSrc.add("and TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString());
        }
        cdsSrc.open();
        while (cdsSrc.fetch()) {
            // The amount keeps its sign because money enters the bank: a 300 receipt shows as +300
            // on that bank's 210 line.
            cdsTotal.append(210, cdsSrc.getString("BankName_"), String.format(Lang.as("银行[%s]"), cdsSrc.getString("BankName_")), cdsSrc.getDouble("OriAmount_"));
        }
    }

    @Override
    public void getDetail(TTodayDetailRecord detail, int objType, String objCode) throws DataException {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TB_,TBNo_,TBDate_,BankName_,OriAmount_,ObjCode_,ObjName_");
        cdsTmp.add("from %s", "ARCashH");
        cdsTmp.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s' and Final_=1", getCorpNo(), this.tbDateFrom, this.tbDateTo);
        cdsTmp.add("and (BCNo_='' or BCNo_ is null)");
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            cdsTmp.add("and TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString());
        }
        cdsTmp.open();
        while (cdsTmp.fetch()) {
            switch (objType) {
            case 210: // 收款金额:
                // Only the bank named by objCode is listed, and objType values other than 210 list
                // nothing.
                if (cdsTmp.getString("BankName_").equals(objCode))
                    detail.append(cdsTmp, cdsTmp.getDouble("OriAmount_"));
                break;
            }
        }
    }

    @Override
    public String getTBName() {
        return Lang.as("收款单");
    }

}
