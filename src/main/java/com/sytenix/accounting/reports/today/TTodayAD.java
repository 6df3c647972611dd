package com.sytenix.accounting.reports.today;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.MysqlQuery;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.user.HideHistory;

public class TTodayAD extends TTodayBase {

    @Override
    public void executeAppend() {
        cdsTotal.field = "ADAmount_";
        // 完工入库:
        MysqlQuery cdsSrc = new MysqlQuery(this);
        cdsSrc.add("select DeptCode_,TOriAmount_");
        cdsSrc.add("from %s", "TranC2H");
        cdsSrc.add("where CorpNo_='%s' and TBDate_='%s'", getCorpNo(), tbDateFrom);
        cdsSrc.add("and TB_='%s' and Final_=1", TBType.AD.name());
        // If the hide-history option is on, ADay receives a day count and rows dated before today
        // minus ADay days are excluded; ADay 7 keeps only the last week.
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            cdsSrc.add("and TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString());
        }
        cdsSrc.open();
        while (cdsSrc.fetch()) {
            // DeptCode_ is passed both as the entry key and inside the label, so each department
            // gets its own 310 line and getDetail can match it by objCode.
            cdsTotal.append(310, cdsSrc.getString("DeptCode_"), String.format(Lang.as("入库成本[%s]"), cdsSrc.getString("DeptCode_")), cdsSrc.getDouble("TOriAmount_"));
        }
    }

    @Override
    public void getDetail(TTodayDetailRecord detail, int objType, String objCode) throws DataException {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TB_,TBNo_,TBDate_,DeptCode_,TOriAmount_");
        cdsTmp.add("from %s", "TranC2H");
        cdsTmp.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s'", getCorpNo(), tbDateFrom, tbDateTo);
        cdsTmp.add("and TB_='%s' and Final_=1", TBType.AD.name());
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            cdsTmp.add("and TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString());
        }
        cdsTmp.open();
        while (cdsTmp.fetch()) {
            switch (objType) {
            case 310:
                // Only the department named by objCode is listed, and any objType other than 310
                // yields no detail.
                if (cdsTmp.getString("DeptCode_").equals(objCode))
                    detail.append(cdsTmp, cdsTmp.getDouble("TOriAmount_"));
                break;
            }
        }
    }

    @Override
    public String getTBName() {
        return Lang.as("完工入库单");
    }

}
