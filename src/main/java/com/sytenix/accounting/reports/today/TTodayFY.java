/*
 * Reads finalized documents from APDeptH and turns them into today's totals and detail lines by
 * document type. executeAppend scans the finalized rows dated tbDateFrom. Before each
 * cdsTotal.append call it sets cdsTotal.field, so the amount lands in that type's column.
 * getDetail lists rows of the single type held in tb between tbDateFrom and tbDateTo. In both
 * methods RB and PB amounts are negated, RA and RB rows flagged IsAgencyFund_ are left out, and
 * the hide-history option adds a lower date bound.
 */
package com.sytenix.accounting.reports.today;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.MysqlQuery;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.user.HideHistory;

/**
 * 查询今日所有费用单据
 *
 */
public class TTodayFY extends TTodayBase {
    /**
     * Document type code that getDetail filters on and getTBName maps to a label; set it through
     * setTb before calling getDetail.
     */
    private String tb; // 查询哪个来源的数据

    public TTodayFY() {
    }

    @Override
    public void executeAppend() {
        // 取出当日已生效的单据
        MysqlQuery cdsSrc = new MysqlQuery(this);
        cdsSrc.add("select TB_, DeptCode_,OriAmount_,IsAgencyFund_");
        // Only one day is read here, because TBDate_ must equal tbDateFrom, whereas getDetail uses
        // the range tbDateFrom to tbDateTo.
        cdsSrc.add("from %s where CorpNo_='%s' and TBDate_='%s' and Final_=1", "APDeptH", getCorpNo(), tbDateFrom);
        Variant ADay = new Variant();
        // When the option is on, ADay holds a day count; with 30 the extra bound is the current
        // date minus 30 days, so older rows are dropped.
        if (HideHistory.isHideHistoryData(this, ADay))
        {
            Datetime date = new FastDate().inc(Datetime.DateType.Day, -ADay.getInt());
            cdsSrc.add("and TBDate_>='%s'", date.toString());
        }
        cdsSrc.open();
        while (cdsSrc.fetch()) {
            // Rows whose TB_ matches none of the five types are read but add nothing.
            if (cdsSrc.getString("TB_").equals(TBType.FY.name())) {
                cdsTotal.field = "FYAmount_";
                // Expense totals are kept per department: object type 250 with DeptCode_ as the
                // code, so each department gets its own total row.
                cdsTotal.append(250, cdsSrc.getString("DeptCode_"),
                        String.format(Lang.as("费用[%s]"), cdsSrc.getString("DeptCode_")),
                        cdsSrc.getDouble("OriAmount_"));
            } else if (cdsSrc.getString("TB_").equals(TBType.RA.name())) {
                if (!cdsSrc.getBoolean("IsAgencyFund_")) {
                    // 请注意：RB是【红冲的应收货款】，不应显示在应收账款中
                    cdsTotal.field = "RAAmount_";
                    cdsTotal.append(110, "", Lang.as("应收账款"), cdsSrc.getDouble("OriAmount_"));
                }
            } else if (cdsSrc.getString("TB_").equals(TBType.RB.name())) {
                if (!cdsSrc.getBoolean("IsAgencyFund_")) {
                    cdsTotal.field = "RBAmount_";
                    // Negated, so an RB of 80 adds -80 to RBAmount_ on the row keyed (150, "").
                    cdsTotal.append(150, "", Lang.as("预收账款"), -cdsSrc.getDouble("OriAmount_"));
                }
            } else if (cdsSrc.getString("TB_").equals(TBType.PA.name())) {
                // PA and PB share the key (140, ""), so both land on one row: PA adds to PAAmount_
                // and PB adds its negated amount to PBAmount_.
                cdsTotal.field = "PAAmount_";
                cdsTotal.append(140, "", Lang.as("应付账款"), cdsSrc.getDouble("OriAmount_"));
            } else if (cdsSrc.getString("TB_").equals(TBType.PB.name())) {
                cdsTotal.field = "PBAmount_";
                cdsTotal.append(140, "", Lang.as("应付账款"), -cdsSrc.getDouble("OriAmount_"));
            }
        }
    }

    @Override
    public void getDetail(TTodayDetailRecord detail, int objType, String objCode) throws DataException {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TB_,TBNo_,TBDate_,DeptCode_,OriAmount_,IsAgencyFund_ from %s", "APDeptH");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("CorpNo_", getCorpNo());
        where.eq("TB_", getTb());
        where.eq("Final_", 1);
        where.build();
        cdsTmp.add("and TBDate_ between '%s' and '%s'", tbDateFrom, tbDateTo);
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay))
        {
            Datetime date = new FastDate().inc(Datetime.DateType.Day, -ADay.getInt());
            cdsTmp.add("and TBDate_>='%s'", date.toString());
        }
        cdsTmp.open();
        while (cdsTmp.fetch()) {
            // RA and RB rows flagged IsAgencyFund_ are skipped, as in executeAppend.
            if (TBType.RA.name().equals(cdsTmp.getString("TB_"))) {
                if (!cdsTmp.getBoolean("IsAgencyFund_")) {
                    detail.append(cdsTmp, cdsTmp.getDouble("OriAmount_"));
                }
            } else if (TBType.RB.name().equals(cdsTmp.getString("TB_"))) {
                if (!cdsTmp.getBoolean("IsAgencyFund_")) {
                    detail.append(cdsTmp, -cdsTmp.getDouble("OriAmount_"));
                }
            } else if (TBType.PA.name().equals(cdsTmp.getString("TB_"))) {
                detail.append(cdsTmp, cdsTmp.getDouble("OriAmount_"));
            } else if (TBType.PB.name().equals(cdsTmp.getString("TB_"))) {
                detail.append(cdsTmp, -cdsTmp.getDouble("OriAmount_"));
            } else {
                // Any other type, such as FY, keeps its amount as stored.
                detail.append(cdsTmp, cdsTmp.getDouble("OriAmount_"));
            }
        }
    }

    @Override
    public String getTBName() {
        // Any tb other than RA, RB, PA or PB, null included, falls through to the expense label.
        if (TBType.RA.name().equals(getTb())) {
            return Lang.as("应收增加单");
        } else if (TBType.RB.name().equals(getTb())) {
            return Lang.as("应收减少单");
        } else if (TBType.PA.name().equals(getTb())) {
            return Lang.as("应付增加单");
        } else if (TBType.PB.name().equals(getTb())) {
            return Lang.as("应付减少单");
        } else
            return Lang.as("营业费用单");
    }

    public String getTb() {
        return tb;
    }

    public void setTb(String tb) {
        this.tb = tb;
    }
}
