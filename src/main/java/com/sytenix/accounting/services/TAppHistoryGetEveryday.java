/*
 * Turns finalized business documents into accounting vouchers one document type and day at a time,
 * and keeps the monthly balance table AC_Amount2 in step. Download collects (TB_, TBDate_) pairs
 * of finalized documents that have no AC_TranH entry from several header tables into dataOut,
 * which is the same shape Process reads from its input head. Process routes one pair to the
 * matching ProcessXX method, which walks that day's pending documents and saves each to the
 * account book, stopping at the first failure. ProcessAC aggregates a day's voucher lines into
 * balance updates. CopyFromIniAmount and CopyFromPriorMonth rebuild one month of AC_Amount2,
 * either from initial amounts or from the prior month's end balances.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.accounting.services.book.AccBook;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.accounting.services.book.data.AccData;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.AccGeneralInitYearMonth;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.stock.utils.StockTools;

/**
 * Prototype scope gives each injection point its own instance instead of one shared singleton.
 */
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@Component
public class TAppHistoryGetEveryday extends CustomService {

    /**
     * 重建指定月份的余额表，参数 YearMonth：要建立的月份；若为期初月份，则按期初余额重新生成
     */
    public boolean CopyFromIniAmount() throws DataQueryException, DataValidateException {
        // The month is checked before anything is deleted, so a request without YearMonth leaves
        // AC_Amount2 untouched.
        if (!dataIn().head().exists("YearMonth"))
            throw new DataValidateException(Lang.as("\u6ca1\u6709\u6307\u5b9a\u8981\u5efa\u7acb\u7684\u6708\u4efd! "));

        String YearMonth = dataIn().head().getString("YearMonth");
        // Only this month, the configured accounting start month, is refilled from AC_Init below;
        // for any other YearMonth the method just clears that month's rows.
        String IniYearMonth = AccInitYearMonth.getYearMonth(this);
        BatchScript bs = new BatchScript(this);
        // 确保不会重复生成余额表
        bs.add("delete from %s where CorpNo_='%s' and YM_='%s'", "AC_Amount2", getCorpNo(),
                sqlText(YearMonth));
        // The delete runs before RepairAccInit, so UpdateCurMonthInit starts from an empty month:
        // its first posting for a code creates the row and later postings for the same code add to
        // it.
        bs.exec();

        if (IniYearMonth.equals(YearMonth)) {
            RepairAccInit(YearMonth);
        }
        return true;
    }

    /**
     * 从上月汇总余额
     */
    public boolean CopyFromPriorMonth() throws WorkingException {
        // Both months are checked before the batch is built, so a missing parameter never reaches
        // the delete.
        if (!dataIn().head().exists("PriorMonth"))
            throw new WorkingException(Lang.as("\u6ca1\u6709\u6307\u5b9a\u8981\u590d\u5236\u7684\u6708\u4efd! "));
        if (!dataIn().head().exists("YearMonth"))
            throw new WorkingException(Lang.as("\u6ca1\u6709\u6307\u5b9a\u8981\u5efa\u7acb\u7684\u6708\u4efd! "));
        String PriorMonth = dataIn().head().getString("PriorMonth");
        String YearMonth = dataIn().head().getString("YearMonth");
        BatchScript bs = new BatchScript(this);
        // 确保不会重复生成余额表
        bs.add("delete from %s where CorpNo_='%s' and YM_='%s'", "AC_Amount2", getCorpNo(),
                sqlText(YearMonth));
        // The semicolon splits the batch into two statements that run in order, delete then
        // insert, so running this twice for the same month replaces the rows instead of
        // duplicating them.
        bs.addSemicolon();
        // Each prior-month row is copied into the new month with its EndAmount_ as both
        // InitAmount_ and EndAmount_, and the debit, credit and profit columns set to 0. For
        // example, a prior end of 500 becomes init 500 and end 500 with no movement. The new row
        // is stamped with the current user, the database time and a fresh key.
        bs.add("insert into %s(CorpNo_,YM_,ParentCode_,AccCode_,InitAmount_,DrAmount_,CrAmount_,ProfitAmount_,EndAmount_,UpdateUser_,UpdateDate_,UpdateKey_)select CorpNo_,'%s',ParentCode_,AccCode_,EndAmount_,0,0,0,EndAmount_,'%s',GETDATE(),NEWID() from %s aa1 where CorpNo_='%s' and YM_='%s'",
                "AC_Amount2", sqlText(YearMonth), getUserCode(), "AC_Amount2", getCorpNo(),
                sqlText(PriorMonth));
        bs.exec();
        return true;
    }

    /**
     * Escapes a value for use inside a single-quoted SQL literal by doubling each backslash and
     * each quote, so O'Brien becomes O''Brien and a\b becomes a\\b. A null value throws
     * NullPointerException.
     */
    private static String sqlText(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 列出尚未生成财务凭证的单别与日期
     * ResetAccAmount 为 true 时，删除原余额表，并列出需重新生成余额的日期
     */
    public boolean Download() {
        // Every list method appends to the same dataOut, so the output is their rows concatenated
        // in this fixed order. Each query is distinct only within its own table, and each row
        // carries a TB_ and TBDate_ that Process accepts as input.
        GetBCList();
        GetBEAGList();
        GetABBGList();
        GetAEList();
        GetALList();
        GetARList();
        GetAPList();
        GetFYList();
        // A missing or false ResetAccAmount skips the reset. When it is set, every month of
        // AC_Amount2 for the corporation is deleted, and GetACList then appends one AC row per
        // voucher date. Those rows come after all document rows, so a caller that processes the
        // output in order generates vouchers before rebuilding balances.
        if (dataIn().head().exists("ResetAccAmount") && dataIn().head().getBoolean("ResetAccAmount")) {
            BatchScript bs = new BatchScript(this);
            bs.add("delete from %s where CorpNo_=N'%s'", "AC_Amount2", getCorpNo());
            bs.exec();
            GetACList();
        }
        return true;
    }

    public boolean Process() throws DataException {
        boolean Result = false;

        String TB = dataIn().head().getString("TB_");
        // Only an empty TB_ is rejected here; any other unknown value reaches the final else and
        // throws TBNotSupportException.
        if ("".equals(TB)) {
            throw new WorkingException(Lang.as("\u7cfb\u7edf\u5355\u522b\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"));
        }
        Datetime ATBDate = dataIn().head().getFastDate("TBDate_");
        try {
            // The session's MysqlServer has its tag set to 1 for the whole dispatch, and the
            // finally block puts it back to 0 even when a branch throws.
            MysqlServer sqlServer = (MysqlServer) getSession().getProperty("sqlSession", MysqlServer.class);
            sqlServer.setTag(1);
            // 按单别分别生成财务凭证
            if (TB.equals(TBType.BC.name())) {
                Result = ProcessBC(ATBDate);
            } else if (TB.equals(TBType.BE.name()) || TB.equals(TBType.AG.name())) {
                Result = ProcessBEAG(ATBDate);
            } else if (TB.equals(TBType.AB.name()) || TB.equals(TBType.BG.name()) || TB.equals(TBType.AA.name())) {
                Result = ProcessABBG(ATBDate);
            } else if (TB.equals(TBType.AL.name())) {
                Result = ProcessAL(ATBDate);
            } else if (TB.equals(TBType.AE.name())) {
                Result = ProcessAE(ATBDate);
            } else if (TB.equals(TBType.AR.name())) {
                Result = ProcessAR(ATBDate);
            } else if (TB.equals(TBType.AP.name())) {
                Result = ProcessAP(ATBDate);
            } else if (TB.equals(TBType.FY.name()) || TB.equals(TBType.PB.name()) || TB.equals(TBType.BM.name())
                    || TB.equals(TBType.PA.name()) || TB.equals(TBType.RA.name()) || TB.equals(TBType.RB.name())) {
                Result = ProcessFY(ATBDate);
            } else if (TB.equals(TBType.AC.name())) {
                Result = ProcessAC(ATBDate);
            } else {
                throw new TBNotSupportException(TB);
            }
        } finally {
            MysqlServer sqlServer = (MysqlServer) getSession().getProperty("sqlSession", MysqlServer.class);
            sqlServer.setTag(0);
        }
        return Result;
    }

    public boolean ProcessBC(Datetime tbDate) throws DataException {
        boolean Result = false;
        // Selects that day's finalized TranB1H documents whose number has no AC_TranH row, so a
        // document that already has a voucher is skipped when the same day is processed again.
        // Unlike GetBCList, this query does not filter on ToAcc_.
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // 将未扎差账的单据关联
        cdsTmp.add("select TB_,TBNo_ from %s h where CorpNo_='%s' and  TBDate_=N'%s' and Final_=1 and not exists(select TBNo_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_) order by TB_,TBDate_",
                "TranB1H", getCorpNo(), tbDate.getDate(), "AC_TranH", getCorpNo());
        cdsTmp.open();
        while (!cdsTmp.eof()) {
            // The first row whose type is not BC, or whose save returns false, throws. The
            // exception ends the loop, and Process's finally block still resets the tag.
            if (!cdsTmp.getString("TB_").equals(TBType.BC.name())) {
                throw new TBNotSupportException(cdsTmp.getString("TB_"));
            }
            String tbNo = cdsTmp.getString("TBNo_");
            if (!TAppTBToACC.saveBCToAccBook(this, tbNo)) {
                throw new DataValidateException(Lang.as("\u65e0\u6cd5\u751f\u6210\u76f8\u5e94\u7684\u8d22\u52a1\u51ed\u8bc1\uff0c\u8bf7\u68c0\u67e5\u60a8\u7684\u8bbe\u7f6e\uff01"));
            }
            cdsTmp.next();
        }
        // True is returned even when the day had no pending documents.
        Result = true;
        return Result;
    }

    public boolean ProcessBEAG(Datetime ATBDate) throws DataException {
        Datetime tbDate = ATBDate;
        MysqlQuery ds = new MysqlQuery(this);
        // 将未扎账的单据生成财务凭证
        ds.add("select TB_,TBNo_ from %s h where CorpNo_='%s' and  TBDate_=N'%s' and Final_=1 and not exists(select TBNo_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_) order by TB_,TBDate_",
                "TranB2H", getCorpNo(), tbDate.getDate(), "AC_TranH", getCorpNo());
        ds.open();
        // 逐单生成会计分录
        while (!ds.eof()) {
            String tbNo;
            // The loop accepts BE, AG and AI rows from TranB2H. Process sends only BE and AG here,
            // but AI documents dated that day are also saved when either of those types is
            // processed.
            if (ds.getString("TB_").equals(TBType.BE.name())) {
                tbNo = ds.getString("TBNo_");
                if (!TAppTBToACC.saveBEToAccBook(this, tbNo)) {
                    throw new DataValidateException(tbNo + Lang.as("\u65e0\u6cd5\u751f\u6210\u8d22\u52a1\u51ed\u8bc1\uff0c\u8bf7\u68c0\u67e5\uff01"));
                }
            } else if (ds.getString("TB_").equals(TBType.AG.name())) {
                if (!TAppTBToACC.saveAGToAccBook(this, ds.getString("TBNo_"))) {
                    throw new DataValidateException(Lang.as("\u65e0\u6cd5\u751f\u6210\u76f8\u5e94\u7684\u8d22\u52a1\u51ed\u8bc1\uff0c\u8bf7\u68c0\u67e5\u60a8\u7684\u8bbe\u7f6e\uff01"));
                }
            } else if (ds.getString("TB_").equals(TBType.AI.name())) {
                if (!TAppTBToACC.saveAIToAccBook(this, ds.getString("TBNo_"))) {
                    throw new DataValidateException(Lang.as("\u65e0\u6cd5\u751f\u6210\u76f8\u5e94\u7684\u8d22\u52a1\u51ed\u8bc1\uff0c\u8bf7\u68c0\u67e5\u60a8\u7684\u8bbe\u7f6e\uff01"));
                }
            } else {
                throw new TBNotSupportException(ds.getString("TB_"));
            }
            ds.next();
        }
        return true;
    }

    public boolean ProcessABBG(Datetime ATBDate) throws DataException {
        String tbNo;
        Datetime tbDate = ATBDate;
        MysqlQuery ds = new MysqlQuery(this);
        // 将未扎差账的单据关联
        ds.add("select TB_,TBNo_ from %s h where CorpNo_='%s' and TBDate_=N'%s' and Final_=1 and not exists(select TBNo_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_) order by TB_,TBDate_",
                "TranA2H", getCorpNo(), tbDate.getDate(), "AC_TranH", getCorpNo());
        ds.open();
        while (!ds.eof()) {
            tbNo = ds.getString("TBNo_");
            // AB and AA documents are both saved through saveABToAccBook, and BG has its own
            // routine. Any other type in TranA2H for that day stops the run.
            if (ds.getString("TB_").equals(TBType.AB.name()) || ds.getString("TB_").equals(TBType.AA.name())) {
                if (!TAppTBToACC.saveABToAccBook(this, tbNo)) {
                    throw new DataValidateException(tbNo + Lang.as("\u65e0\u6cd5\u751f\u6210\u8d22\u52a1\u51ed\u8bc1\uff0c\u8bf7\u68c0\u67e5\uff01"));
                }
            } else if (ds.getString("TB_").equals(TBType.BG.name())) {
                if (!TAppTBToACC.saveBGToAccBook(this, tbNo)) {
                    throw new DataValidateException(tbNo + Lang.as("\u65e0\u6cd5\u751f\u6210\u8d22\u52a1\u51ed\u8bc1\uff0c\u8bf7\u68c0\u67e5\uff01"));
                }
            } else {
                throw new TBNotSupportException(ds.getString("TB_"));
            }
            ds.next();
        }
        return true;
    }

    public boolean ProcessAL(Datetime ATBDate) throws DataException {
        String tbNo;
        Datetime tbDate = ATBDate;
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select TB_,TBNo_ from %s h where CorpNo_='%s' and TBDate_=N'%s' and Final_=1 and not exists(select TBNo_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_) order by TB_,TBDate_",
                "TranD2H", getCorpNo(), tbDate.getDate(), "AC_TranH", getCorpNo());
        ds.open();
        while (!ds.eof()) {
            tbNo = ds.getString("TBNo_");
            if (!ds.getString("TB_").equals(TBType.AL.name())) {
                throw new TBNotSupportException(ds.getString("TB_"));
            }
            // AL documents are saved through StockTools rather than TAppTBToACC, and a false
            // result throws with the document number in the message.
            if (!StockTools.saveToAccBook(this, tbNo)) {
                throw new DataValidateException(tbNo + Lang.as("\u65e0\u6cd5\u751f\u6210\u8d22\u52a1\u51ed\u8bc1\uff0c\u8bf7\u68c0\u67e5\uff01"));
            }
            ds.next();
        }
        return true;
    }

    public boolean ProcessAR(Datetime ATBDate) throws DataException {
        String tbNo;
        MysqlQuery ds = new MysqlQuery(this);
        // No TB_ check is made here, so every pending ARCashH document for that day goes through
        // saveARToAccBook whatever its type.
        ds.add("select TB_,TBNo_ from %s h where CorpNo_='%s' and TBDate_=N'%s' and Final_=1 and not exists(select TBNo_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_) order by TB_,TBDate_",
                "ARCashH", getCorpNo(), ATBDate.getDate(), "AC_TranH", getCorpNo());
        ds.open();
        while (!ds.eof()) {
            tbNo = ds.getString("TBNo_");
            if (!TAppTBToACC.saveARToAccBook(this, tbNo)) {
                throw new DataValidateException(tbNo + Lang.as("\u65e0\u6cd5\u751f\u6210\u8d22\u52a1\u51ed\u8bc1\uff0c\u8bf7\u68c0\u67e5\uff01"));
            }
            ds.next();
        }
        return true;
    }

    public boolean ProcessAP(Datetime ATBDate) throws DataException {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // 将未扎差账的单据关联
        cdsTmp.add("select TB_,TBNo_ from %s h where CorpNo_='%s' and TBDate_=N'%s' and Final_=1 and not exists(select TBNo_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_) order by TB_,TBDate_",
                "APCashH", getCorpNo(), ATBDate.getDate(), "AC_TranH", getCorpNo());
        cdsTmp.open();
        while (!cdsTmp.eof()) {
            String tbNo = cdsTmp.getString("TBNo_");
            if (!TAppTBToACC.saveAPToAccBook(this, tbNo)) {
                throw new DataValidateException(tbNo + Lang.as("\u65e0\u6cd5\u751f\u6210\u8d22\u52a1\u51ed\u8bc1\uff0c\u8bf7\u68c0\u67e5\uff01"));
            }
            cdsTmp.next();
        }
        return true;
    }

    public boolean ProcessFY(Datetime ATBDate) throws DataException {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // 将未扎差账的单据关联
        cdsTmp.add("select TB_,TBNo_ from %s h where CorpNo_='%s' and TBDate_=N'%s' and Final_=1 and not exists(select TBNo_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_) order by TB_,TBDate_",
                "APDeptH", getCorpNo(), ATBDate.getDate(), "AC_TranH", getCorpNo());
        cdsTmp.open();
        while (!cdsTmp.eof()) {
            // The accepted types are the same six that Process routes to this method, so a type
            // outside that set in APDeptH aborts the run.
            if (!(cdsTmp.getString("TB_").equals(TBType.FY.name()) || cdsTmp.getString("TB_").equals(TBType.PB.name())
                    || cdsTmp.getString("TB_").equals(TBType.BM.name()) || cdsTmp.getString("TB_").equals(TBType.PA.name())
                    || cdsTmp.getString("TB_").equals(TBType.RA.name()) || cdsTmp.getString("TB_").equals(TBType.RB.name()))) {
                throw new TBNotSupportException(cdsTmp.getString("TB_"));
            }
            String tbNo = cdsTmp.getString("TBNo_");
            if (!TAppTBToACC.saveFYToAccBook(this, tbNo)) {
                throw new DataValidateException(tbNo + Lang.as("\u65e0\u6cd5\u751f\u6210\u8d22\u52a1\u51ed\u8bc1\uff0c\u8bf7\u68c0\u67e5\uff01"));
            }
            cdsTmp.next();
        }
        return true;
    }

    public boolean ProcessAC(Datetime ATBDate) throws DataException {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // 生成余额表
        String corpNo = getCorpNo();
        cdsTmp.setMaximum(-1);
        // Sums the finalized voucher lines for the given date, grouped by date, account type,
        // debit/credit flag and account code. The result has one amount per account and side for
        // that day.
        cdsTmp.add("select h.TBDate_,h.AccType_,b.DrCr_,b.AccCode_,");
        cdsTmp.add("sum(b.Amount_) as Amount_ from %s h inner join %s b ", "AC_TranH", "AC_TranB");
        cdsTmp.add("on H.CorpNo_=N'%s' and b.CorpNo_=N'%s' and h.TBNo_=b.TBNo_ and h.It_=B.Pit_ where h.TBDate_=N'%s' and h.Final_=1 group by h.TBDate_,h.AccType_,b.DrCr_,b.AccCode_",
                corpNo, corpNo, ATBDate.getDate());
        cdsTmp.open();
        UpdateManager um = new UpdateManager(this);
        // All grouped rows share the single TBDate_ from the filter, so the first row's date sets
        // the book month for the whole batch.
        um.setInitMonth(AccGeneralInitYearMonth.getYearMonth(this));
        um.setBookMonth(cdsTmp.getFastDate("TBDate_").getYearMonth());
        um.addBook(new AccBook());
        while (!cdsTmp.eof()) {
            String accCode = cdsTmp.getString("AccCode_");
            // 逐级截去末4位，处理上级科目
            do {
                AccData data = um.add(new AccData());
                data.setAccCode(accCode);
                data.setAccType(cdsTmp.getInt("AccType_"));
                data.setDrcr(cdsTmp.getBoolean("DrCr_"));
                data.setTbDate(cdsTmp.getFastDate("TBDate_"));
                data.setAmount(cdsTmp.getDouble("Amount_"));
                accCode = accCode.substring(0, accCode.length() - 4);
            } while (accCode.length() >= 4);
            cdsTmp.next();
        }
        // The balance changes are collected in the UpdateManager during the loop and applied
        // together here, after all rows are read.
        um.execute();
        return true;
    }

    private void GetBCList() {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // Lists the distinct day and type pairs of finalized TranB1H documents that are still
        // flagged ToAcc_=0 and have no AC_TranH entry. Each pair later becomes one Process call.
        cdsTmp.add("select distinct TB_,TBDate_ from %s h where CorpNo_=N'%s' and Final_=1 and ToAcc_=0 and not exists(select TBNo_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_) order by TB_,TBDate_",
                "TranB1H", getCorpNo(), "AC_TranH", getCorpNo());
        cdsTmp.open();
        while (!cdsTmp.eof()) {
            dataOut().append();
            dataOut().setValue("TB_", cdsTmp.getString("TB_"));
            dataOut().setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTmp.next();
        }
    }

    private void GetBEAGList() {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select distinct TB_,TBDate_ from %s h where CorpNo_=N'%s' and Final_=1 and ToAcc_=0 and not exists(select TBNo_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_)order by TB_,TBDate_",
                "TranB2H", getCorpNo(), "AC_TranH", getCorpNo());
        cdsTmp.open();
        while (!cdsTmp.eof()) {
            dataOut().append();
            dataOut().setValue("TB_", cdsTmp.getString("TB_"));
            dataOut().setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTmp.next();
        }
    }

    private void GetABBGList() {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // The subquery matches on h.CorpNo_ instead of a second corporation argument; since the
        // outer query already filters by corporation, the result is the same as in the other list
        // methods.
        cdsTmp.add("select distinct TB_,TBDate_ from %s h where CorpNo_=N'%s' and Final_=1 and ToAcc_=0 and not exists(select TBNo_ from %s where CorpNo_=h.CorpNo_ and TBNo_=h.TBNo_)order by TB_,TBDate_",
                "TranA2H", getCorpNo(), "AC_TranH");
        cdsTmp.open();

        while (!cdsTmp.eof()) {
            dataOut().append();
            dataOut().setValue("TB_", cdsTmp.getString("TB_"));
            dataOut().setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTmp.next();
        }
    }

    private void GetACList() {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // Truncating each voucher time to midnight merges a day's vouchers into one row. For
        // example, vouchers at 10:15 and 16:40 on the same day yield a single 00:00:00 date. Every
        // row is labelled AC so that Process sends it to ProcessAC.
        cdsTmp.add("select distinct date_format(TBDate_,'%Y-%m-%d 00:00:00') as TBDate_ ");
        cdsTmp.add("from %s where CorpNo_=N'%s' and Final_=1 order by TBDate_", "AC_TranH", getCorpNo());
        cdsTmp.open();
        while (!cdsTmp.eof()) {
            dataOut().append();
            dataOut().setValue("TB_", TBType.AC.name());
            dataOut().setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTmp.next();
        }
    }

    private void GetALList() {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // TranD2H pairs are listed without a type filter, so any type stored there reaches
        // Process, where ProcessAL rejects everything but AL.
        cdsTmp.add("select distinct TB_,TBDate_ from %s h where CorpNo_=N'%s' and Final_=1 and ToAcc_=0 and not exists(select TBNo_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_)order by TB_,TBDate_",
                "TranD2H", getCorpNo(), "AC_TranH", getCorpNo());
        cdsTmp.open();

        while (!cdsTmp.eof()) {
            dataOut().append();
            dataOut().setValue("TB_", cdsTmp.getString("TB_"));
            dataOut().setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTmp.next();
        }
    }

    private void GetARList() {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // Each pending ARCashH type and day is listed, matching the documents ProcessAR later
        // saves.
        cdsTmp.add("select distinct TB_,TBDate_ from %s h where CorpNo_=N'%s' and Final_=1 and ToAcc_=0 and not exists(select TBNo_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_)order by TB_,TBDate_",
                "ARCashH", getCorpNo(), "AC_TranH", getCorpNo());
        cdsTmp.open();

        while (!cdsTmp.eof()) {
            dataOut().append();
            dataOut().setValue("TB_", cdsTmp.getString("TB_"));
            dataOut().setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTmp.next();
        }
    }

    private void GetAPList() {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // Each pending APCashH type and day is listed, matching the documents ProcessAP later
        // saves.
        cdsTmp.add("select distinct TB_,TBDate_ from %s h where CorpNo_=N'%s' and Final_=1 and ToAcc_=0 and not exists(select TBNo_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_)order by TB_,TBDate_",
                "APCashH", getCorpNo(), "AC_TranH", getCorpNo());
        cdsTmp.open();

        while (!cdsTmp.eof()) {
            dataOut().append();
            dataOut().setValue("TB_", cdsTmp.getString("TB_"));
            dataOut().setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTmp.next();
        }
    }

    private void GetFYList() {
        MysqlQuery ds = new MysqlQuery(this);
        // Lists APDeptH types and days. Only the six types handled by ProcessFY get through
        // Process without an exception.
        ds.add("select distinct TB_,TBDate_ from %s h where CorpNo_=N'%s' and Final_=1 and ToAcc_=0 and not exists(select TBNo_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_)order by TB_,TBDate_",
                "APDeptH", getCorpNo(), "AC_TranH", getCorpNo());
        ds.open();

        while (!ds.eof()) {
            dataOut().append();
            dataOut().setValue("TB_", ds.getString("TB_"));
            dataOut().setValue("TBDate_", ds.getFastDate("TBDate_"));
            ds.next();
        }
    }

    /**
     * 当系统初始化月，刷新期初余额未生成的期末余额
     */
    private void RepairAccInit(String YM) throws DataQueryException {
        // The BuildQuery filters select only finalized AC_Init rows of the given month for the
        // current corporation. The inner join drops any initial amount whose code has no AccType2
        // row.
        BuildQuery f = new BuildQuery(this);
        f.byField("ai.CorpNo_", getCorpNo());
        f.byField("ai.YM_", YM);
        f.byField("ai.Final_", true);
        f.add("select ai.YM_,ai.AccCode_,ai.Amount_,at.Type_,at.DrCr_ ");
        f.add("from %s ai inner join %s at on ai.CorpNo_=at.CorpNo_ and ai.AccCode_=at.Code_", "AC_Init", "AccType2");
        MysqlQuery ds = f.open();
        while (!ds.eof()) {
            // 处理预设的科目
            UpdateCurMonthInit(ds.getString("AccCode_"), ds.getDouble("Amount_"), YM);
            // 固定到3100，1010科目下
            UpdateCurMonthInit(AccBaseFactory.get(this).ACC_3100_1010(), ds.getDouble("Amount_"), YM);
            ds.next();
        }
    }

    // 递归更新本科目及其上级科目的期初余额
    private void UpdateCurMonthInit(String accCode, Double AAmount, String YM) throws DataQueryException {
        // 查找科目以取得上级科目
        Acctype2Entity entity = EntityQuery.findOne(this, Acctype2Entity.class, accCode).get();
        // 科目不存在时重置科目
        if (entity == null) {
            // When the code has no AccType2 entity, FinanceTools.resetAccCode supplies one, so a
            // parent code is always available for the recursion.
            entity = FinanceTools.resetAccCode(this, accCode);
        }
        String PCode = entity.getPCode_();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_=N'%s' and YM_=N'%s' and AccCode_=N'%s'", "AC_Amount2", getCorpNo(),
                sqlText(YM), sqlText(accCode));
        ds.open();
        // A missing row is created with the amount as both its initial and end balance, and zero
        // debit, credit and profit. This happens even when the amount is zero, so every code in
        // the chain gets a row.
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("YM_", YM);
            ds.setValue("ParentCode_", PCode);
            ds.setValue("AccCode_", accCode);
            ds.setValue("InitAmount_", AAmount);
            ds.setValue("DrAmount_", 0.0);
            ds.setValue("CrAmount_", 0.0);
            ds.setValue("ProfitAmount_", 0.0);
            ds.setValue("EndAmount_", AAmount);
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.setValue("UpdateKey_", Utils.newGuid());
            ds.post();
        } else {
            // 金额为零时不更新
            if (AAmount != 0) {
                ds.edit();
                ds.setValue("InitAmount_", ds.getDouble("InitAmount_") + AAmount);
                ds.setValue("EndAmount_", ds.getDouble("EndAmount_") + AAmount);
                ds.post();
            }
        }
        // 递归更新上级科目
        if (!"".equals(PCode)) {
            UpdateCurMonthInit(PCode, AAmount, YM);
        }
    }

    private void GetAEList() {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // The SQL restricts TranC2H to AE documents, the same filter ProcessAE applies, so only AE
        // pairs are listed from this table.
        cdsTmp.add("select distinct TB_,TBDate_ from %s h where CorpNo_=N'%s' and Final_=1 and TB_='AE' and ToAcc_=0 and not exists(select TBNo_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_)order by TB_,TBDate_",
                "TranC2H", getCorpNo(), "AC_TranH", getCorpNo());
        cdsTmp.open();
        while (!cdsTmp.eof()) {
            dataOut().append();
            dataOut().setValue("TB_", cdsTmp.getString("TB_"));
            dataOut().setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTmp.next();
        }
    }

    private boolean ProcessAE(Datetime ATBDate) throws DataException {
        MysqlQuery ds = new MysqlQuery(this);
        // Only AE documents from TranC2H for the given day are selected. Each is saved through
        // saveAEToAccBook, and the first false result throws with its document number.
        ds.add("select TB_,TBNo_ from %s h where CorpNo_='%s' and TBDate_=N'%s' and Final_=1 and TB_='AE' and not exists(select TBNo_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_) order by TB_,TBDate_",
                "TranC2H", getCorpNo(), ATBDate.getDate(), "AC_TranH", getCorpNo());
        ds.open();
        while (!ds.eof()) {
            String tbNo = ds.getString("TBNo_");
            if (!TAppTBToACC.saveAEToAccBook(this, tbNo)) {
                throw new DataValidateException(tbNo + Lang.as("\u65e0\u6cd5\u751f\u6210\u8d22\u52a1\u51ed\u8bc1\uff0c\u8bf7\u68c0\u67e5\uff01"));
            }
            ds.next();
        }
        return true;
    }
}
