/*
 * Base for each document type in the daily summary: subclasses read their table and post into the
 * shared cdsTotal, and list matching documents through getDetail. The item codes below identify
 * summary lines; bank and agent lines also carry a code so getDetail can match them. The session
 * must be set first, since the queries run through this handle.
 */
package com.sytenix.accounting.reports.today;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;

public abstract class TTodayBase implements IHandle {
    /**
     * Inclusive date range; totals use only tbDateFrom, details use both ends.
     */
    public String tbDateFrom;
    public String tbDateTo;
    /**
     * Shared total record that every subclass appends into; it must be assigned before
     * executeAppend.
     */
    public TTodayTotalRecord cdsTotal;

    private ISession session;

    /** 销售总金额, 应收帐款总额 */
    public final static int TOT_AR_TOTAL = 100;

    /** 应收帐款收款金额 */
    public final static int TOT_AR_PAID = 110;

    /** 毛利 */
    public final static int TOT_PROFIT = 120;

    /** 进货总金额, 应付帐款总额 */
    public final static int TOT_AP_TOTAL = 130;

    /** 应付帐款付款金额 */
    public final static int TOT_AP_PAID = 140;

    /** 预收帐款总额 */
    public final static int TOT_AR_PREPAID = 150;

    /** 现金收付金额 */
    public final static int TOT_CASH = 200;

    /** 银行收付金额 */
    public final static int TOT_BANK = 210;

    /** 代收代付 */
    public final static int TOT_FAST = 220;

    public final static int TOT_FY = 250;

    public final static int TOT_BA = 300;

    public final static int TOT_AD = 310;

    public final static int TOT_AKBP = 400;

    /**
     * The bank name serves as both the line code and the label, and getDetail matches on it.
     */
    public void saveByBank(String bankName, double amount) {
        cdsTotal.append(TOT_BANK, bankName, String.format(Lang.as("银行[%s]"), bankName), amount);
    }

    /**
     * Runs one cusinfo lookup per call; when no row is found, the agent code itself is used as the
     * label.
     */
    public void saveByFast(String fastCorpNo, double amount) {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select ShortName_ from %s where CorpNo_='%s' and Code_='%s'", "cusinfo", getCorpNo(), fastCorpNo);
        cdsTmp.open();
        String fastCorpName;
        if (!cdsTmp.eof()) {
            fastCorpName = cdsTmp.getString("ShortName_");
        } else
            fastCorpName = fastCorpNo;
        cdsTotal.append(TOT_FAST, fastCorpNo, String.format(Lang.as("代收[%s]"), fastCorpName), amount);
    }

    public void setTBDateFrom(String Value) {
        tbDateFrom = Value;
    }

    public String getTBDateFrom() {
        return tbDateFrom;
    }

    public String getTBDateTo() {
        return tbDateTo;
    }

    public void setTBDateTo(String tbDateTo) {
        this.tbDateTo = tbDateTo;
    }

    abstract public void executeAppend();

    abstract public String getTBName();

    /**
     * Appends to detail only rows of this document type that belong to item objType and, for bank
     * or agent items, to code objCode.
     */
    abstract public void getDetail(TTodayDetailRecord detail, int objType, String objCode) throws DataException;

    @Override
    public ISession getSession() {
        return session;
    }

    /**
     * Required before any query, since MysqlQuery(this) and getCorpNo go through this handle's
     * session.
     */
    public void setSession(ISession session) {
        this.session = session;
    }
}
