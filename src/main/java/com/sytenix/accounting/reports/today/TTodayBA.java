package com.sytenix.accounting.reports.today;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.MysqlQuery;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.user.HideHistory;

public class TTodayBA extends TTodayBase {

    @Override
    public void executeAppend() {
        cdsTotal.field = "BAAmount_";
        // 生产领料:
        MysqlQuery cdsSrc = new MysqlQuery(this);
        cdsSrc.add("select DeptCode_,TOriAmount_");
        cdsSrc.add("from %s", "TranC2H");
        cdsSrc.add("where CorpNo_='%s' and TBDate_='%s'", getCorpNo(), tbDateFrom);
        cdsSrc.add("and TB_='%s' and Final_=1", TBType.BA.name());
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            cdsSrc.add("and TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString());
        }
        cdsSrc.open();
        while (cdsSrc.fetch()) {
            // Amounts keep their stored sign, and DeptCode_ serves as both key and label text, so
            // two departments yield two separate 300 lines.
            cdsTotal.append(300, cdsSrc.getString("DeptCode_"), String.format(Lang.as("领料成本[%s]"), cdsSrc.getString("DeptCode_")), cdsSrc.getDouble("TOriAmount_"));
        }
    }

    @Override
    public void getDetail(TTodayDetailRecord detail, int objType, String objCode) throws DataException {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TB_,TBNo_,TBDate_,DeptCode_,TOriAmount_ from %s", "TranC2H");
        cdsTmp.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s'", this.getCorpNo(), this.tbDateFrom, this.tbDateTo);
        cdsTmp.add("and TB_='%s' and Final_=1", TBType.BA.name());
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            cdsTmp.add("and TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString());
        }
        cdsTmp.open();
        while (cdsTmp.fetch()) {
            switch (objType) {
            case 300:
                // Only rows whose DeptCode_ equals objCode are listed, so the detail matches the
                // single department line that was opened; other objType values list nothing.
                if (cdsTmp.getString("DeptCode_").equals(objCode))
                    detail.append(cdsTmp, cdsTmp.getDouble("TOriAmount_"));
                break;
            }
        }
    }

    @Override
    public String getTBName() {
        return Lang.as("生产领料单");
    }

}
