/*
 * Moves finished business documents into the accounting books as vouchers, and tracks each
 * document's posting state in the ToAcc_ column of its header table. The result messages give the
 * meaning of the values: 0 is pending, 1 is posted and 2 is not required. getAllStockAmountTB
 * lists candidate documents into dataOut. createAcc posts the selected ones through
 * FinancialDocument vouchers and deleteAcc reverses them through FinanceTools.deleteAccBook, while
 * updateAllToAcc moves documents between pending and not required. Each path dispatches on the
 * TBType name to a listing query, a create or delete method that validates the header row and
 * flips ToAcc_, and a builder that writes debit and credit lines. createAcc and updateAllToAcc
 * then run checkAllTB to decide whether TAppACLockedSet.UpdateLockStatus is called with false for
 * the current month.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;

import java.text.ParseException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.accounting.config.AccBaseImpl;
import site.diteng.common.accounting.config.TAccType;
import site.diteng.common.accounting.services.FinancialDocument;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.services.TAppCusInfo;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.utils.ScmTools;

/**
 * Prototype scope gives each Application.getBean call a fresh instance, which is how the static
 * save...ToAccBook helpers and checkAllTB obtain a working object from the owner they are given.
 * The listing methods and updateOneToAcc write straight into the service's dataOut, while
 * createAcc and deleteAcc build and return their own result DataSet.
 */
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-11-28")
public class TAppTBToACC extends CustomService {
    /**
     * For each chk flag set in the request head, appends the matching final documents to dataOut;
     * the helpers read the remaining filters (TBDate_From, TBDate_To, TBNo_) from the same head.
     * Rows accumulate in the fixed order of the checks below, so with both chkBC and chkAP set,
     * every sales row precedes every payment row. The method returns true in all cases, and an
     * empty selection simply leaves dataOut with no rows.
     */
    public boolean getAllStockAmountTB() {
        DataRow headIn = this.dataIn().head();
        int toAcc = headIn.getInt("ToAcc_");
        if (headIn.getBoolean("chkBC")) {
            // Sales documents are read from TranB1H, while AG, BE and AI below share TranB2H; only
            // the TB_ filter inside getCusStockAmount keeps those three types apart.
            this.getCusStockAmount(TBType.BC.name(), "TranB1H", toAcc);
        }

        if (headIn.getBoolean("chkAG")) {
            this.getCusStockAmount(TBType.AG.name(), "TranB2H", toAcc);
        }

        if (headIn.getBoolean("chkBE")) {
            this.getCusStockAmount(TBType.BE.name(), "TranB2H", toAcc);
        }

        if (headIn.getBoolean("chkAI")) {
            this.getCusStockAmount(TBType.AI.name(), "TranB2H", toAcc);
        }

        if (headIn.getBoolean("chkAB")) {
            // Purchases (AB) and purchase returns (BG) both live in TranA2H and are separated only
            // by the TB_ filter in getSupStockAmount.
            this.getSupStockAmount(TBType.AB.name(), toAcc);
        }

        if (headIn.getBoolean("chkBG")) {
            this.getSupStockAmount(TBType.BG.name(), toAcc);
        }

        if (headIn.getBoolean("chkAE")) {
            this.getAEAmount(toAcc);
        }

        if (headIn.getBoolean("chkAL")) {
            this.getALAmount(toAcc);
        }

        if (headIn.getBoolean("chkAR")) {
            this.getARAmount(toAcc);
        }

        if (headIn.getBoolean("chkAP")) {
            this.getAPAmount(toAcc);
        }

        if (headIn.getBoolean("chkFY")) {
            // FY, RA, RB, PA, PB and BM are all stored in APDeptH; getFYAmount picks the label and
            // the counterpart lookup from the type passed here.
            this.getFYAmount(TBType.FY.name(), toAcc);
        }

        if (headIn.getBoolean("chkRA")) {
            this.getFYAmount(TBType.RA.name(), toAcc);
        }

        if (headIn.getBoolean("chkRB")) {
            this.getFYAmount(TBType.RB.name(), toAcc);
        }

        if (headIn.getBoolean("chkPA")) {
            this.getFYAmount(TBType.PA.name(), toAcc);
        }

        if (headIn.getBoolean("chkPB")) {
            this.getFYAmount(TBType.PB.name(), toAcc);
        }

        if (headIn.getBoolean("chkBM")) {
            this.getFYAmount(TBType.BM.name(), toAcc);
        }

        return true;
    }

    /**
     * Posts every dataIn row (TBNo_, TBType_) inside one Transaction, so the ToAcc_ flags and
     * vouchers only become permanent when commit is reached after the whole loop and the lock
     * check. An exception from any document leaves tx uncommitted. Refusals such as not found or
     * already posted are not exceptions; they appear as Result_ rows in the returned DataSet.
     */
    public DataSet createAcc(IHandle handle, DataSet dataIn) throws ParseException, DataException {
        DataSet dataOut = new DataSet();

        try (Transaction tx = new Transaction(this)) {
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                String tbType = dataIn.getString("TBType_");
                this.createOneAcc(handle, dataOut, tbNo, tbType);
            }

            // The lock check uses the current calendar month from new Datetime(), not the dates of
            // the documents just posted. Posting an older document therefore changes the lock only
            // when the current month has no pending final documents left in any of the eight
            // tables.
            String ym = new Datetime().getYearMonth();
            if (checkAllTB(this, ym)) {
                TAppACLockedSet.UpdateLockStatus(this, ym, false);
            }

            // Commit follows the lock update, so the lock change and the new ToAcc_ flags are
            // committed together.
            tx.commit();
        }

        // State 1 is set even when some rows report failure in Result_; callers must read the rows
        // to learn per-document outcomes.
        return dataOut.setState(1);
    }

    /**
     * Dispatches on the type name with independent if statements; because the TBType names are
     * distinct, at most one branch runs. An unrecognised type adds no result row and raises
     * nothing, unlike updateOneToAcc, which throws TBNotSupportException. The booleans returned by
     * the create methods are dropped here, so the outcome survives only in the Result_ row each of
     * them appends.
     */
    private void createOneAcc(IHandle handle, DataSet dataOut, String tbNo, String tb) throws DataException {
        if (tb.equals(TBType.BC.name())) {
            this.getCreateBCToAcc(handle, dataOut, tbNo);
        }

        if (tb.equals(TBType.AG.name())) {
            this.getCreateAGToAcc(handle, dataOut, tbNo);
        }

        if (tb.equals(TBType.BE.name())) {
            this.getCreateBEToAcc(handle, dataOut, tbNo);
        }

        if (tb.equals(TBType.AI.name())) {
            this.getCreateAIToAcc(handle, dataOut, tbNo);
        }

        if (tb.equals(TBType.AB.name())) {
            this.getCreateABToAcc(handle, dataOut, tbNo);
        }

        if (tb.equals(TBType.BG.name())) {
            this.getCreateBGToAcc(handle, dataOut, tbNo);
        }

        if (tb.equals(TBType.AE.name())) {
            this.getCreateAEToAcc(handle, dataOut, tbNo);
        }

        if (tb.equals(TBType.AL.name())) {
            this.getCreateALToAcc(handle, dataOut, tbNo);
        }

        if (tb.equals(TBType.AR.name())) {
            this.getCreateARToAcc(handle, dataOut, tbNo);
        }

        if (tb.equals(TBType.AP.name())) {
            this.getCreateAPToAcc(handle, dataOut, tbNo);
        }

        // The six APDeptH types share one create path; getCreateFYToAcc and FYToAccBook tell them
        // apart again.
        if (tb.equals(TBType.FY.name()) || tb.equals(TBType.RA.name()) || tb.equals(TBType.RB.name()) || tb.equals(TBType.PA.name()) || tb.equals(TBType.PB.name()) || tb.equals(TBType.BM.name())) {
            this.getCreateFYToAcc(handle, dataOut, tbNo);
        }

    }

    /**
     * Each static save helper obtains a fresh prototype instance through the owner and runs the
     * single-document create method with a throwaway DataSet, so the Result_ row is discarded.
     * Only the boolean comes back: true once the voucher is written and ToAcc_ is set to 1. These
     * helpers open no Transaction of their own and do not run checkAllTB.
     */
    public static Boolean saveFYToAccBook(CustomService owner, String tbNo) throws DataException {
        TAppTBToACC app = Application.getBean(owner, TAppTBToACC.class);
        return app.getCreateFYToAcc(owner, new DataSet(), tbNo);
    }

    public static Boolean saveAPToAccBook(CustomService owner, String tbNo) throws DataException {
        TAppTBToACC app = Application.getBean(owner, TAppTBToACC.class);
        return app.getCreateAPToAcc(owner, new DataSet(), tbNo);
    }

    /**
     * Returns false when the receipt is missing, is already posted or ARToAccBook fails; in each
     * of these cases ToAcc_ is left unchanged.
     */
    public static Boolean saveARToAccBook(CustomService owner, String tbNo) throws DataException {
        TAppTBToACC app = Application.getBean(owner, TAppTBToACC.class);
        return app.getCreateARToAcc(owner, new DataSet(), tbNo);
    }

    public static Boolean saveAEToAccBook(CustomService owner, String tbNo) throws DataException {
        TAppTBToACC app = Application.getBean(owner, TAppTBToACC.class);
        return app.getCreateAEToAcc(owner, new DataSet(), tbNo);
    }

    public static Boolean saveBGToAccBook(CustomService owner, String tbNo) throws DataException {
        TAppTBToACC app = Application.getBean(owner, TAppTBToACC.class);
        return app.getCreateBGToAcc(owner, new DataSet(), tbNo);
    }

    public static Boolean saveABToAccBook(CustomService owner, String tbNo) throws DataException {
        TAppTBToACC app = Application.getBean(owner, TAppTBToACC.class);
        return app.getCreateABToAcc(owner, new DataSet(), tbNo);
    }

    public static Boolean saveAIToAccBook(CustomService owner, String tbNo) throws DataException {
        TAppTBToACC app = Application.getBean(owner, TAppTBToACC.class);
        return app.getCreateAIToAcc(owner, new DataSet(), tbNo);
    }

    public static boolean saveBEToAccBook(CustomService owner, String tbNo) throws DataException {
        TAppTBToACC app = Application.getBean(owner, TAppTBToACC.class);
        return app.getCreateBEToAcc(owner, new DataSet(), tbNo);
    }

    public static boolean saveAGToAccBook(CustomService owner, String tbNo) throws DataException {
        TAppTBToACC app = Application.getBean(owner, TAppTBToACC.class);
        return app.getCreateAGToAcc(owner, new DataSet(), tbNo);
    }

    public static boolean saveBCToAccBook(CustomService owner, String tbNo) throws DataException {
        TAppTBToACC app = Application.getBean(owner, TAppTBToACC.class);
        return app.getCreateBCToAcc(owner, new DataSet(), tbNo);
    }

    /**
     * Builds three vouchers from one sales header row. abr1 debits payment or customer accounts
     * and credits ACC_5100_1010 with TOriAmount_. abr3 debits ACC_5200_1010 and credits
     * ACC_1200_1000 with TOriAmount_ minus profit. abr2, saved as TAccType.损益结转凭证, debits
     * ACC_5100_1010 and splits the credit between ACC_5200_1010 and ACC_3100_1040. With
     * TOriAmount_ 1000 and Profit_ 200: abr1 credits 1000, abr3 moves 800, and abr2 debits 1000
     * against credits of 800 plus 200, so each voucher balances.
     */
    private boolean BCToAccBook(MysqlQuery cdsTranH) throws DataException {
        FinancialDocument abr1 = Application.getBean(this, FinancialDocument.class);
        FinancialDocument abr2 = Application.getBean(this, FinancialDocument.class);
        FinancialDocument abr3 = Application.getBean(this, FinancialDocument.class);
        double AAmount = 0.0D;
        // A blank Remark_ falls back to the localized document label. The same test is repeated
        // for each voucher, so all three carry one subject together with the same TB_, TBNo_ and
        // TBDate_.
        if (!"".equals(cdsTranH.getString("Remark_"))) {
            abr1.setSubject(cdsTranH.getString("Remark_"));
        } else {
            abr1.setSubject(Lang.as("销售单"));
        }

        abr1.setTB(cdsTranH.getString("TB_"));
        abr1.setTBNo(cdsTranH.getString("TBNo_"));
        abr1.setTBDate(cdsTranH.getFastDate("TBDate_"));
        if (!"".equals(cdsTranH.getString("Remark_"))) {
            abr2.setSubject(cdsTranH.getString("Remark_"));
        } else {
            abr2.setSubject(Lang.as("销售单"));
        }

        abr2.setTB(cdsTranH.getString("TB_"));
        abr2.setTBNo(cdsTranH.getString("TBNo_"));
        abr2.setTBDate(cdsTranH.getFastDate("TBDate_"));
        if (!"".equals(cdsTranH.getString("Remark_"))) {
            abr3.setSubject(cdsTranH.getString("Remark_"));
        } else {
            abr3.setSubject(Lang.as("销售单"));
        }

        abr3.setTB(cdsTranH.getString("TB_"));
        abr3.setTBNo(cdsTranH.getString("TBNo_"));
        abr3.setTBDate(cdsTranH.getFastDate("TBDate_"));
        String AccCode_Cus;
        String AccCode_Bank;
        // PayType_ 0 debits the full TOriAmount_ to the bank account resolved for an empty bank
        // name. Any other value splits the debit across cash, the named bank, the fast-pay party
        // and the customer's own account.
        if (cdsTranH.getInt("PayType_") == 0) {
            AccCode_Bank = FinanceTools.getBankAccCode(this, "");
            abr1.addRecord(AccBaseImpl.accDr, AccCode_Bank, cdsTranH.getDouble("TOriAmount_"));
        } else {
            if (cdsTranH.getDouble("CashAmount_") > 0.0D) {
                AccCode_Bank = FinanceTools.getBankAccCode(this, "");
                abr1.addRecord(AccBaseImpl.accDr, AccCode_Bank, cdsTranH.getDouble("CashAmount_"));
            }

            if (cdsTranH.getDouble("BankAmount_") > 0.0D) {
                AccCode_Bank = FinanceTools.getBankAccCode(this, cdsTranH.getString("BankName_"));
                abr1.addRecord(AccBaseImpl.accDr, AccCode_Bank, cdsTranH.getDouble("BankAmount_"));
            }

            if (cdsTranH.getDouble("FastAmount_") > 0.0D) {
                // FastAmount_ is charged to the FastCorpNo_ party's account when that field is
                // set, otherwise to the document's own customer.
                if ("".equals(cdsTranH.getString("FastCorpNo_"))) {
                    AccCode_Cus = TAppCusInfo.GetAccCode(this, cdsTranH.getString("CusCode_"));
                    abr1.addRecord(AccBaseImpl.accDr, AccCode_Cus, cdsTranH.getDouble("FastAmount_"));
                } else {
                    String AccCode_FastCorp = TAppCusInfo.GetAccCode(this, cdsTranH.getString("FastCorpNo_"));
                    abr1.addRecord(AccBaseImpl.accDr, AccCode_FastCorp, cdsTranH.getDouble("FastAmount_"));
                }
            }

            // The customer line takes whatever the three splits leave. With TOriAmount_ 1000,
            // CashAmount_ 300, BankAmount_ 200 and FastAmount_ 100, the remainder is 400. Any
            // non-zero result, including a negative one, becomes a debit line, so when the splits
            // are non-negative the debits of abr1 add up to TOriAmount_.
            AAmount = cdsTranH.getDouble("TOriAmount_") - cdsTranH.getDouble("CashAmount_") - cdsTranH.getDouble("BankAmount_") - cdsTranH.getDouble("FastAmount_");
            if (AAmount != 0.0D) {
                AccCode_Cus = TAppCusInfo.GetAccCode(this, cdsTranH.getString("CusCode_"));
                abr1.addRecord(AccBaseImpl.accDr, AccCode_Cus, AAmount);
            }
        }

        abr1.addRecord(AccBaseImpl.accCr, AccBaseFactory.get(this).ACC_5100_1010(), cdsTranH.getDouble("TOriAmount_"));
        // Profit_ is rounded once with Utils.roundTo(..., -2), and the same figure feeds abr3 and
        // abr2, so the ACC_5200_1010 amounts in the two vouchers stay equal.
        double profit = Utils.roundTo(cdsTranH.getDouble("Profit_"), -2);
        abr3.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_5200_1010(), cdsTranH.getDouble("TOriAmount_") - profit);
        abr3.addRecord(AccBaseImpl.accCr, AccBaseFactory.get(this).ACC_1200_1000(), cdsTranH.getDouble("TOriAmount_") - profit);
        abr2.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_5100_1010(), cdsTranH.getDouble("TOriAmount_"));
        abr2.addRecord(AccBaseImpl.accCr, AccBaseFactory.get(this).ACC_5200_1010(), cdsTranH.getDouble("TOriAmount_") - profit);
        abr2.addRecord(AccBaseImpl.accCr, AccBaseFactory.get(this).ACC_3100_1040(), profit);
        // The && stops at the first failed save: if abr1 fails, abr2 and abr3 are never written,
        // the caller reports failure, and ToAcc_ stays unchanged. BEToAccBook instead saves all
        // three before combining the results.
        return abr1.saveToBook(1) && abr2.saveToBook(2, TAccType.损益结转凭证) && abr3.saveToBook(3);
    }

    /**
     * Reverses the vouchers of each dataIn row through deleteOneAcc and collects one result row
     * for each recognised type. Unlike createAcc, it opens no Transaction here and does not re-run
     * checkAllTB afterwards.
     */
    public DataSet deleteAcc(IHandle handle, DataSet dataIn) throws DataException {
        DataSet dataSet = new DataSet();

        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            String tbType = dataIn.getString("TBType_");
            this.deleteOneAcc(handle, dataSet, tbNo, tbType);
        }

        return dataSet.setState(1);
    }

    /**
     * Returns true only when none of the eight header tables holds a final, still pending document
     * dated in month ym. The chain stops at the first table that has one.
     */
    public static boolean checkAllTB(CustomService owner, String ym) throws ParseException {
        TAppTBToACC app = Application.getBean(owner, TAppTBToACC.class);
        if (app.checkTBToAcc("TranB1H", ym)) {
            return false;
        } else if (app.checkTBToAcc("TranB2H", ym)) {
            return false;
        } else if (app.checkTBToAcc("TranA2H", ym)) {
            return false;
        } else if (app.checkTBToAcc("TranC2H", ym)) {
            return false;
        } else if (app.checkTBToAcc("TranD2H", ym)) {
            return false;
        } else if (app.checkTBToAcc("ARCashH", ym)) {
            return false;
        } else if (app.checkTBToAcc("APCashH", ym)) {
            return false;
        } else {
            // Reaching this branch means none of the first seven tables had a pending document, so
            // the answer rests on APDeptH alone.
            return !app.checkTBToAcc("APDeptH", ym);
        }
    }

    /**
     * Applies the head's ToAcc_ to every listed document, running one update statement per row,
     * then re-checks the current month's lock the same way createAcc does. No Transaction
     * surrounds the loop. When a later row throws TBNotSupportException or WorkingException,
     * earlier rows have already executed their statements and the lock check is skipped. Returns
     * true whenever the loop completes.
     */
    public boolean updateAllToAcc() throws TBNotSupportException, ParseException, WorkingException {
        DataSet dataIn = this.dataIn();
        int toAcc = this.dataIn().head().getInt("ToAcc_");

        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            String tbType = dataIn.getString("TBType_");
            this.updateOneToAcc(tbNo, toAcc, tbType);
        }

        String ym = new Datetime().getYearMonth();
        if (checkAllTB(this, ym)) {
            TAppACLockedSet.UpdateLockStatus(this, ym, false);
        }

        return true;
    }

    // Escapes a value that is placed inside single quotes of a hand-built SQL statement
    private static String escapeSql(String value) {
        // A null value comes back as null; String.format then renders it as the text null inside
        // the quotes.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes, so the quote doubling is never altered by the
        // backslash pass; for example a'b\c becomes a''b\\c.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Builds one update statement for the header table that holds type tb, then appends a result
     * row and a history entry. The template writes its first placeholder as %%s, so the outer
     * String.format leaves a %s for bs.add to fill with the table name. For toAcc 2 and an AE
     * number N, the statement becomes update TranC2H set ToAcc_=2 where CorpNo_='<corp>' and
     * TBNo_='N';.
     */
    private void updateOneToAcc(String tbNo, int toAcc, String tb) throws TBNotSupportException, WorkingException {
        String result = "";
        String sqlTemplate = String.format("update %%s set ToAcc_=%s where CorpNo_='%s' and TBNo_='%s';", toAcc, this.getCorpNo(), escapeSql(tbNo));
        BatchScript bs = new BatchScript(this);
        String Atb = "";
        // The nested negations route each type to its table: BC to TranB1H, AG/BE/AI to TranB2H,
        // AB/BG to TranA2H, AE to TranC2H, AL to TranD2H, AR to ARCashH, AP to APCashH, and the
        // six expense-style types to APDeptH. Any other type throws TBNotSupportException before
        // any SQL runs.
        if (tb.equals(TBType.BC.name())) {
            bs.add(sqlTemplate, new Object[]{"TranB1H"});
            Atb = Lang.as("销售单");
        } else if (!tb.equals(TBType.AG.name()) && !tb.equals(TBType.BE.name()) && !tb.equals(TBType.AI.name())) {
            if (!tb.equals(TBType.AB.name()) && !tb.equals(TBType.BG.name())) {
                if (tb.equals(TBType.AE.name())) {
                    Atb = Lang.as("盘点单");
                    bs.add(sqlTemplate, new Object[]{"TranC2H"});
                } else if (tb.equals(TBType.AL.name())) {
                    Atb = Lang.as("拆装单");
                    bs.add(sqlTemplate, new Object[]{"TranD2H"});
                } else if (tb.equals(TBType.AR.name())) {
                    Atb = Lang.as("收款单");
                    bs.add(sqlTemplate, new Object[]{"ARCashH"});
                } else if (tb.equals(TBType.AP.name())) {
                    Atb = Lang.as("付款单");
                    bs.add(sqlTemplate, new Object[]{"APCashH"});
                } else {
                    if (!tb.equals(TBType.FY.name()) && !tb.equals(TBType.RA.name()) && !tb.equals(TBType.RB.name()) && !tb.equals(TBType.PA.name()) && !tb.equals(TBType.PB.name()) && !tb.equals(TBType.BM.name())) {
                        throw new TBNotSupportException(tb);
                    }

                    if (tb.equals(TBType.FY.name())) {
                        Atb = Lang.as("费用单");
                    }

                    if (tb.equals(TBType.RA.name())) {
                        Atb = Lang.as("应收增加");
                    }

                    if (tb.equals(TBType.RB.name())) {
                        Atb = Lang.as("应收减少");
                    }

                    if (tb.equals(TBType.PA.name())) {
                        Atb = Lang.as("应付增加");
                    }

                    if (tb.equals(TBType.PB.name())) {
                        Atb = Lang.as("应付减少");
                    }

                    if (tb.equals(TBType.BM.name())) {
                        Atb = Lang.as("转账单");
                    }

                    bs.add(sqlTemplate, new Object[]{"APDeptH"});
                }
            } else {
                if (tb.equals(TBType.AB.name())) {
                    Atb = Lang.as("进货单");
                }

                if (tb.equals(TBType.BG.name())) {
                    Atb = Lang.as("进货退回单");
                }

                bs.add(sqlTemplate, new Object[]{"TranA2H"});
            }
        } else {
            if (tb.equals(TBType.AG.name())) {
                Atb = Lang.as("退货单");
            }

            if (tb.equals(TBType.BE.name())) {
                Atb = Lang.as("零售单");
            }

            if (tb.equals(TBType.AI.name())) {
                Atb = Lang.as("零售退货单");
            }

            bs.add(sqlTemplate, new Object[]{"TranB2H"});
        }

        // Per the result messages, 0 moves a document to pending and 2 moves it to not required.
        // In this class the value 1 is written only by the create methods and cleared only by the
        // delete methods.
        if (toAcc != 0 && toAcc != 2) {
            throw new WorkingException(Lang.as("不能将 “已抛转”的状态进行修改！"));
        }
        bs.exec();
        if (toAcc == 0) {
            result = Lang.as("由“不需抛转”改成“待抛转”！");
        }

        if (toAcc == 2) {
            result = Lang.as("由“待抛转”改成“不需抛转”！");
        }

        // The Result_ text is chosen from toAcc alone; the document's earlier ToAcc_ value is
        // never read.
        this.dataOut().append();
        this.dataOut().setValue("TB_", Atb);
        this.dataOut().setValue("TBNo_", tbNo);
        this.dataOut().setValue("Result_", result);
        this.dataOut().post();
        String tempStr;
        // Only 0 and 2 are accepted. Any other value throws WorkingException before the update
        // runs and before the result row is posted.
        if (toAcc == 0) {
            tempStr = String.format(Lang.as("将单号 %s 抛转否由“不需抛转”改成“待抛转”"), tbNo);
            // The history entry is stored at HistoryLevel.Year1 and repeats the transition wording
            // with the document number.
            HistoryLevel.Year1.append(this, tempStr);
        } else {
            if (toAcc != 2) {
                throw new WorkingException(Lang.as("不能将 “已抛转”的状态进行修改！"));
            }

            tempStr = String.format(Lang.as("将单号 %s 抛转否由“待抛转”改成“不需抛转”"), tbNo);
            HistoryLevel.Year1.append(this, tempStr);
        }

    }

    /**
     * Lists final APDeptH documents of type tb that match the head's date range, number and ToAcc_
     * filters. ObjName_ and ObjCode_ depend on the type. FY shows BankName_ in both fields. RA and
     * RB look up the customer short name by DeptCode_, and PA and PB the supplier short name. BM
     * shows DeptCode_ in both fields.
     */
    private void getFYAmount(String tb, int toAcc) {
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        Datetime TBDate_From = this.dataIn().head().getFastDate("TBDate_From");
        Datetime TBDate_To = this.dataIn().head().getFastDate("TBDate_To");
        String tbNo = this.dataIn().head().getString("TBNo_");
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byBetween("TBDate_", TBDate_From, TBDate_To);
        f.byField("TBNo_", tbNo);
        f.byField("TB_", tb);
        f.byField("ToAcc_", toAcc);
        f.byField("Final_", true);
        f.add("select * from %s", new Object[]{"APDeptH"});
        MysqlQuery ds = f.open();

        while (ds.fetch()) {
            // Documents whose first two number characters resolve through TBType.of to AC are
            // skipped. TBNo_ must have at least two characters, or substring throws.
            String tb_ = ds.getString("TBNo_").substring(0, 2);
            if (TBType.of(tb_) != TBType.AC) {
                this.dataOut().append();
                this.dataOut().setValue("TBNo_", ds.getString("TBNo_"));
                this.dataOut().setValue("TBDate_", ds.getString("TBDate_"));
                this.dataOut().setValue("ToAcc_", ds.getInt("ToAcc_"));
                this.dataOut().setValue("TBType_", tb);
                if (tb.equals(TBType.FY.name())) {
                    this.dataOut().setValue("TB_", Lang.as("费用单"));
                    this.dataOut().setValue("ObjName_", ds.getString("BankName_"));
                    this.dataOut().setValue("ObjCode_", ds.getString("BankName_"));
                }

                if (tb.equals(TBType.RA.name())) {
                    this.dataOut().setValue("TB_", Lang.as("应收增加"));
                    this.dataOut().setValue("ObjName_", cl.getOrDefault(CusInfoEntity::getShortName_, ds.getString("DeptCode_")));
                    this.dataOut().setValue("ObjCode_", ds.getString("DeptCode_"));
                }

                if (tb.equals(TBType.RB.name())) {
                    this.dataOut().setValue("TB_", Lang.as("应收减少"));
                    this.dataOut().setValue("ObjName_", cl.getOrDefault(CusInfoEntity::getShortName_, ds.getString("DeptCode_")));
                    this.dataOut().setValue("ObjCode_", ds.getString("DeptCode_"));
                }

                if (tb.equals(TBType.PA.name())) {
                    this.dataOut().setValue("TB_", Lang.as("应付增加"));
                    this.dataOut().setValue("ObjName_", sl.getOrDefault(SupInfoEntity::getShortName_, ds.getString("DeptCode_")));
                    this.dataOut().setValue("ObjCode_", ds.getString("DeptCode_"));
                }

                if (tb.equals(TBType.PB.name())) {
                    this.dataOut().setValue("TB_", Lang.as("应付减少"));
                    this.dataOut().setValue("ObjName_", sl.getOrDefault(SupInfoEntity::getShortName_, ds.getString("DeptCode_")));
                    this.dataOut().setValue("ObjCode_", ds.getString("DeptCode_"));
                }

                if (tb.equals(TBType.BM.name())) {
                    this.dataOut().setValue("TB_", Lang.as("转账单"));
                    this.dataOut().setValue("ObjName_", ds.getString("DeptCode_"));
                    this.dataOut().setValue("ObjCode_", ds.getString("DeptCode_"));
                }

                // Every type here reports OriAmount_ as Amount_, whereas the stock listings report
                // the header's TOriAmount_.
                this.dataOut().setValue("Amount_", ds.getDouble("OriAmount_"));
                this.dataOut().setValue("Remark_", ds.getString("Remark_"));
                this.dataOut().post();
            }
        }

    }

    /**
     * Lists final payment documents from APCashH with the same head filters as the other listings.
     * The amount comes from OriAmount_ and the counterpart name from the supplier cache.
     */
    private void getAPAmount(int toAcc) {
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        Datetime TBDate_From = this.dataIn().head().getFastDate("TBDate_From");
        Datetime TBDate_To = this.dataIn().head().getFastDate("TBDate_To");
        String tbNo = this.dataIn().head().getString("TBNo_");
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byBetween("TBDate_", TBDate_From, TBDate_To);
        f.byField("TB_", TBType.AP.name());
        f.byField("TBNo_", tbNo);
        f.byField("ToAcc_", toAcc);
        f.byField("Final_", true);
        f.add("select * from %s", new Object[]{"APCashH"});
        MysqlQuery ds = f.open();

        while (ds.fetch()) {
            this.dataOut().append();
            this.dataOut().setValue("TB_", Lang.as("付款单"));
            this.dataOut().setValue("TBType_", TBType.AP.name());
            this.dataOut().setValue("TBNo_", ds.getString("TBNo_"));
            this.dataOut().setValue("TBDate_", ds.getString("TBDate_"));
            this.dataOut().setValue("ToAcc_", ds.getInt("ToAcc_"));
            // The supplier cache is queried with the row's ObjName_ value as the key, while
            // ObjCode_ is copied straight from the row.
            this.dataOut().setValue("ObjName_", sl.getOrDefault(SupInfoEntity::getShortName_, ds.getString("ObjName_")));
            this.dataOut().setValue("ObjCode_", ds.getString("ObjCode_"));
            this.dataOut().setValue("Amount_", ds.getDouble("OriAmount_"));
            this.dataOut().setValue("Remark_", ds.getString("Remark_"));
            this.dataOut().post();
        }

    }

    /**
     * Receipt counterpart of getAPAmount: it reads ARCashH and resolves ObjName_ through the
     * customer cache instead of the supplier cache.
     */
    private void getARAmount(int toAcc) {
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        Datetime TBDate_From = this.dataIn().head().getFastDate("TBDate_From");
        Datetime TBDate_To = this.dataIn().head().getFastDate("TBDate_To");
        String tbNo = this.dataIn().head().getString("TBNo_");
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byBetween("TBDate_", TBDate_From, TBDate_To);
        f.byField("TB_", TBType.AR.name());
        f.byField("TBNo_", tbNo);
        f.byField("ToAcc_", toAcc);
        f.byField("Final_", true);
        f.add("select * from %s", new Object[]{"ARCashH"});
        MysqlQuery ds = f.open();

        while (ds.fetch()) {
            this.dataOut().append();
            this.dataOut().setValue("TB_", Lang.as("收款单"));
            this.dataOut().setValue("TBType_", TBType.AR.name());
            this.dataOut().setValue("TBNo_", ds.getString("TBNo_"));
            this.dataOut().setValue("TBDate_", ds.getString("TBDate_"));
            this.dataOut().setValue("ToAcc_", ds.getInt("ToAcc_"));
            this.dataOut().setValue("ObjName_", cl.getOrDefault(CusInfoEntity::getShortName_, ds.getString("ObjName_")));
            this.dataOut().setValue("ObjCode_", ds.getString("ObjCode_"));
            this.dataOut().setValue("Amount_", ds.getDouble("OriAmount_"));
            this.dataOut().setValue("Remark_", ds.getString("Remark_"));
            this.dataOut().post();
        }

    }

    /**
     * Lists assembly documents whose body rows do not balance. The header is joined to TranD2B,
     * and the body's OriAmount_ is summed separately for Type_ 0 (OutAmount_) and Type_ 1
     * (InAmount_). Amount_ is OutAmount_ minus InAmount_: bodies of 300 and 200 with Type_ 0 plus
     * 450 with Type_ 1 give 500 - 450 = 50.
     */
    private void getALAmount(int toAcc) {
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        Datetime TBDate_From = this.dataIn().head().getFastDate("TBDate_From");
        Datetime TBDate_To = this.dataIn().head().getFastDate("TBDate_To");
        String tbNo = this.dataIn().head().getString("TBNo_");
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byBetween("h.TBDate_", TBDate_From, TBDate_To);
        f.byField("h.TB_", TBType.AL.name());
        f.byField("h.TBNo_", tbNo);
        f.byField("h.ToAcc_", toAcc);
        f.byField("h.Final_", true);
        // Filters name columns with the h. prefix because both joined tables carry CorpNo_ and
        // TBNo_.
        f.add("select h.CorpNo_,h.TBNo_,h.TBDate_,h.ToAcc_,h.DeptCode_,");
        f.add("sum(case when b.Type_= 0 then b.OriAmount_ else 0 end) as OutAmount_,");
        f.add("sum(case when b.Type_= 1 then b.OriAmount_ else 0 end) as InAmount_ ");
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", new Object[]{"TranD2H", "TranD2B"});
        // The grouping and the having clause travel through setOrderText. The having clause drops
        // every document whose two totals are equal, so an assembly with Out 300 and In 300 is
        // never listed.
        f.setOrderText("group by h.CorpNo_,h.TBNo_,h.TBDate_,h.ToAcc_,h.DeptCode_ having(OutAmount_<>InAmount_)");
        MysqlQuery ds = f.open();

        while (ds.fetch()) {
            this.dataOut().append();
            this.dataOut().setValue("TB_", Lang.as("拆装单"));
            this.dataOut().setValue("TBType_", TBType.AL.name());
            this.dataOut().setValue("TBNo_", ds.getString("TBNo_"));
            this.dataOut().setValue("TBDate_", ds.getString("TBDate_"));
            this.dataOut().setValue("ToAcc_", ds.getInt("ToAcc_"));
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, ds.getString("DeptCode_"));
            this.dataOut().setValue("ObjName_", deptName);
            this.dataOut().setValue("ObjCode_", ds.getString("DeptCode_"));
            // The difference keeps its sign: Out 400 and In 450 report -50.
            this.dataOut().setValue("Amount_", ds.getDouble("OutAmount_") - ds.getDouble("InAmount_"));
            this.dataOut().post();
        }

    }

    /**
     * Lists final stocktake headers from TranC2H. The department name comes from the DeptEntity
     * cache keyed by DeptCode_, and Amount_ is the header's TOriAmount_ with no body aggregation,
     * unlike getALAmount.
     */
    private void getAEAmount(int toAcc) {
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        Datetime TBDate_From = this.dataIn().head().getFastDate("TBDate_From");
        Datetime TBDate_To = this.dataIn().head().getFastDate("TBDate_To");
        String tbNo = this.dataIn().head().getString("TBNo_");
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byBetween("TBDate_", TBDate_From, TBDate_To);
        f.byField("TB_", TBType.AE.name());
        f.byField("TBNo_", tbNo);
        f.byField("ToAcc_", toAcc);
        f.byField("Final_", true);
        f.add("select * from %s", new Object[]{"TranC2H"});
        MysqlQuery ds = f.open();

        while (ds.fetch()) {
            this.dataOut().append();
            this.dataOut().setValue("TB_", Lang.as("盘点单"));
            this.dataOut().setValue("TBType_", TBType.AE.name());
            this.dataOut().setValue("TBNo_", ds.getString("TBNo_"));
            this.dataOut().setValue("TBDate_", ds.getString("TBDate_"));
            this.dataOut().setValue("ToAcc_", ds.getInt("ToAcc_"));
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, ds.getString("DeptCode_"));
            this.dataOut().setValue("ObjName_", deptName);
            this.dataOut().setValue("ObjCode_", ds.getString("DeptCode_"));
            this.dataOut().setValue("Amount_", ds.getDouble("TOriAmount_"));
            this.dataOut().setValue("Remark_", ds.getString("Remark_"));
            this.dataOut().post();
        }

    }

    /**
     * Shared by purchases and purchase returns over TranA2H; the counterpart is the supplier
     * identified by SupCode_.
     */
    private void getSupStockAmount(String tb, int toAcc) {
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        Datetime TBDate_From = this.dataIn().head().getFastDate("TBDate_From");
        Datetime TBDate_To = this.dataIn().head().getFastDate("TBDate_To");
        String tbNo = this.dataIn().head().getString("TBNo_");
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byBetween("TBDate_", TBDate_From, TBDate_To);
        f.byField("TB_", tb);
        f.byField("TBNo_", tbNo);
        f.byField("ToAcc_", toAcc);
        f.byField("Final_", true);
        f.add("select * from %s", new Object[]{"TranA2H"});
        MysqlQuery ds = f.open();

        while (ds.fetch()) {
            this.dataOut().append();
            // The label is decided as BG versus everything else, so any other type passed in
            // receives the purchase label.
            if (tb.equals(TBType.BG.name())) {
                this.dataOut().setValue("TB_", Lang.as("进货退回单"));
            } else {
                this.dataOut().setValue("TB_", Lang.as("进货单"));
            }

            this.dataOut().setValue("TBType_", tb);
            this.dataOut().setValue("TBNo_", ds.getString("TBNo_"));
            this.dataOut().setValue("TBDate_", ds.getString("TBDate_"));
            this.dataOut().setValue("ToAcc_", ds.getInt("ToAcc_"));
            this.dataOut().setValue("ObjName_", sl.getOrDefault(SupInfoEntity::getShortName_, ds.getString("SupCode_")));
            this.dataOut().setValue("ObjCode_", ds.getString("SupCode_"));
            this.dataOut().setValue("Amount_", ds.getDouble("TOriAmount_"));
            this.dataOut().setValue("Remark_", ds.getString("Remark_"));
            this.dataOut().post();
        }

    }

    /**
     * Shared by BC and by AG, BE and AI; the table comes from tb_Table, so each caller must pair
     * the type with the table that stores it. The counterpart is the customer in CusCode_,
     * resolved to a short name through the cache.
     */
    private void getCusStockAmount(String tb, String tb_Table, int toAcc) {
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        Datetime TBDate_From = this.dataIn().head().getFastDate("TBDate_From");
        Datetime TBDate_To = this.dataIn().head().getFastDate("TBDate_To");
        String tbNo = this.dataIn().head().getString("TBNo_");
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byBetween("TBDate_", TBDate_From, TBDate_To);
        f.byField("TB_", tb);
        f.byField("TBNo_", tbNo);
        f.byField("ToAcc_", toAcc);
        f.byField("Final_", true);
        f.add("select * from %s", new Object[]{tb_Table});
        MysqlQuery ds = f.open();

        while (ds.fetch()) {
            this.dataOut().append();
            // A type outside these four leaves TB_ unset on the appended row.
            if (tb.equals(TBType.AG.name())) {
                this.dataOut().setValue("TB_", Lang.as("退货单"));
            } else if (tb.equals(TBType.BE.name())) {
                this.dataOut().setValue("TB_", Lang.as("零售单"));
            } else if (tb.equals(TBType.AI.name())) {
                this.dataOut().setValue("TB_", Lang.as("零售退货单"));
            } else if (tb.equals(TBType.BC.name())) {
                this.dataOut().setValue("TB_", Lang.as("销售单"));
            }

            this.dataOut().setValue("TBType_", tb);
            this.dataOut().setValue("TBNo_", ds.getString("TBNo_"));
            this.dataOut().setValue("TBDate_", ds.getString("TBDate_"));
            this.dataOut().setValue("ToAcc_", ds.getInt("ToAcc_"));
            this.dataOut().setValue("ObjName_", cl.getOrDefault(CusInfoEntity::getShortName_, ds.getString("CusCode_")));
            this.dataOut().setValue("ObjCode_", ds.getString("CusCode_"));
            this.dataOut().setValue("Amount_", ds.getDouble("TOriAmount_"));
            this.dataOut().setValue("Remark_", ds.getString("Remark_"));
            this.dataOut().post();
        }

    }

    /**
     * Finds the final APDeptH row for tbNo with ToAcc_ 0 or 1 and appends exactly one result row
     * whatever the outcome. The checks run in order: no row gives a not-found message, ToAcc_ 1 an
     * already-posted message, a failed FYToAccBook a failure message. Only success marks the row
     * as posted and returns true.
     */
    private boolean getCreateFYToAcc(IHandle handle, DataSet dataOut, String tbNo) throws DataException {
        // The label is taken from the two-character slice Utils.copy(tbNo, 1, 2), while
        // FYToAccBook branches on the stored TB_ column instead.
        String tb = Utils.copy(tbNo, 1, 2);
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TBNo_", tbNo);
        f.byField("Final_", true);
        f.byParam("ToAcc_=0 or ToAcc_=1");
        f.add("select * from %s", new Object[]{"APDeptH"});
        MysqlQuery ds = f.open();
        dataOut.append();
        if (tb.equals(TBType.FY.name())) {
            dataOut.setValue("TB_", Lang.as("费用单"));
        }

        if (tb.equals(TBType.RA.name())) {
            dataOut.setValue("TB_", Lang.as("应收增加"));
        }

        if (tb.equals(TBType.RB.name())) {
            dataOut.setValue("TB_", Lang.as("应收减少"));
        }

        if (tb.equals(TBType.PA.name())) {
            dataOut.setValue("TB_", Lang.as("应付增加"));
        }

        if (tb.equals(TBType.PB.name())) {
            dataOut.setValue("TB_", Lang.as("应付减少"));
        }

        if (tb.equals(TBType.BM.name())) {
            dataOut.setValue("TB_", Lang.as("转账单"));
        }

        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));
        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + Lang.as("单号执行失败未找到，请核查！"));
            return false;
        } else if (ds.getInt("ToAcc_") == 1) {
            dataOut.setValue("Result_", tbNo + Lang.as("此单号已抛转会计凭证，请核查！"));
            return false;
        } else if (!this.FYToAccBook(ds)) {
            dataOut.setValue("Result_", Lang.as("执行失败！"));
            return false;
        } else {
            // The flag is written only after the voucher has been saved, so a failed save leaves
            // the document at ToAcc_ 0, where the next createAcc can select it again.
            ds.edit();
            ds.setValue("ToAcc_", 1);
            ds.post();
            dataOut.setValue("Result_", Lang.as("执行成功！"));
            return true;
        }
    }

    /**
     * Writes one two-line voucher whose accounts depend on TB_. FY debits AccCode_ and credits the
     * bank for BankName_. RA debits the customer found by DeptCode_ and credits AccCode_. RB
     * reverses that pair. PA debits AccCode_ and credits the supplier found by DeptCode_. PB
     * reverses that pair. BM moves money between PdmTools' account for DeptCode_ and the bank,
     * attaching cash codes. A TB_ outside these six adds no subject or records before saveToBook.
     */
    private boolean FYToAccBook(MysqlQuery cdsTranH) throws DataException {
        FinancialDocument abr = Application.getBean(this, FinancialDocument.class);
        if (cdsTranH.getString("TB_").equals(TBType.FY.name())) {
            if (!"".equals(cdsTranH.getString("Remark_"))) {
                abr.setSubject(cdsTranH.getString("Remark_"));
            } else {
                abr.setSubject(Lang.as("营业费用登记"));
            }

            abr.setTB(cdsTranH.getString("TB_"));
            abr.setTBNo(cdsTranH.getString("TBNo_"));
            abr.setTBDate(cdsTranH.getFastDate("TBDate_"));
            String AccCode_Bank = FinanceTools.getBankAccCode(this, cdsTranH.getString("BankName_"));
            String AAccCode = cdsTranH.getString("AccCode_");
            // AccCode_ is trimmed before the emptiness test, so a value made only of spaces also
            // falls back; here the fallback is ACC_4100_1000.
            if ("".equals(Utils.trim(AAccCode))) {
                AAccCode = AccBaseFactory.get(this).ACC_4100_1000();
            }

            abr.addRecord(AccBaseImpl.accDr, AAccCode, cdsTranH.getDouble("OriAmount_"));
            abr.addRecord(AccBaseImpl.accCr, AccCode_Bank, cdsTranH.getDouble("OriAmount_"));
        } else {
            String AccCode_Cus;
            String AAccCode;
            // For RA and PB the blank-AccCode_ fallback is ACC_4100_1020, and for RB and PA it is
            // ACC_5100_1030.
            if (cdsTranH.getString("TB_").equals(TBType.RA.name())) {
                if (!"".equals(cdsTranH.getString("Remark_"))) {
                    abr.setSubject(cdsTranH.getString("Remark_"));
                } else {
                    abr.setSubject(Lang.as("应收增加"));
                }

                abr.setTB(cdsTranH.getString("TB_"));
                abr.setTBNo(cdsTranH.getString("TBNo_"));
                abr.setTBDate(cdsTranH.getFastDate("TBDate_"));
                AAccCode = cdsTranH.getString("AccCode_");
                if ("".equals(Utils.trim(AAccCode))) {
                    AAccCode = AccBaseFactory.get(this).ACC_4100_1020();
                }

                // The DeptCode_ column holds the counterpart code for these types; TAppCusInfo
                // resolves customer accounts and, below, ScmTools resolves supplier accounts.
                AccCode_Cus = TAppCusInfo.GetAccCode(this, cdsTranH.getString("DeptCode_"));
                abr.addRecord(AccBaseImpl.accDr, AccCode_Cus, cdsTranH.getDouble("OriAmount_"));
                abr.addRecord(AccBaseImpl.accCr, AAccCode, cdsTranH.getDouble("OriAmount_"));
            } else if (cdsTranH.getString("TB_").equals(TBType.RB.name())) {
                if (!"".equals(cdsTranH.getString("Remark_"))) {
                    abr.setSubject(cdsTranH.getString("Remark_"));
                } else {
                    abr.setSubject(Lang.as("应收减少"));
                }

                abr.setTB(cdsTranH.getString("TB_"));
                abr.setTBNo(cdsTranH.getString("TBNo_"));
                abr.setTBDate(cdsTranH.getFastDate("TBDate_"));
                AAccCode = cdsTranH.getString("AccCode_");
                if ("".equals(Utils.trim(AAccCode))) {
                    AAccCode = AccBaseFactory.get(this).ACC_5100_1030();
                }

                AccCode_Cus = TAppCusInfo.GetAccCode(this, cdsTranH.getString("DeptCode_"));
                abr.addRecord(AccBaseImpl.accDr, AAccCode, cdsTranH.getDouble("OriAmount_"));
                abr.addRecord(AccBaseImpl.accCr, AccCode_Cus, cdsTranH.getDouble("OriAmount_"));
            } else if (cdsTranH.getString("TB_").equals(TBType.PA.name())) {
                if (!"".equals(cdsTranH.getString("Remark_"))) {
                    abr.setSubject(cdsTranH.getString("Remark_"));
                } else {
                    abr.setSubject(Lang.as("应付增加"));
                }

                abr.setTB(cdsTranH.getString("TB_"));
                abr.setTBNo(cdsTranH.getString("TBNo_"));
                abr.setTBDate(cdsTranH.getFastDate("TBDate_"));
                AAccCode = cdsTranH.getString("AccCode_");
                if ("".equals(Utils.trim(AAccCode))) {
                    AAccCode = AccBaseFactory.get(this).ACC_5100_1030();
                }

                AccCode_Cus = ScmTools.getAccCode(this, cdsTranH.getString("DeptCode_"));
                abr.addRecord(AccBaseImpl.accDr, AAccCode, cdsTranH.getDouble("OriAmount_"));
                abr.addRecord(AccBaseImpl.accCr, AccCode_Cus, cdsTranH.getDouble("OriAmount_"));
            } else if (cdsTranH.getString("TB_").equals(TBType.PB.name())) {
                if (!"".equals(cdsTranH.getString("Remark_"))) {
                    abr.setSubject(cdsTranH.getString("Remark_"));
                } else {
                    abr.setSubject(Lang.as("应付减少"));
                }

                abr.setTB(cdsTranH.getString("TB_"));
                abr.setTBNo(cdsTranH.getString("TBNo_"));
                abr.setTBDate(cdsTranH.getFastDate("TBDate_"));
                AAccCode = cdsTranH.getString("AccCode_");
                if ("".equals(Utils.trim(AAccCode))) {
                    AAccCode = AccBaseFactory.get(this).ACC_4100_1020();
                }

                AccCode_Cus = ScmTools.getAccCode(this, cdsTranH.getString("DeptCode_"));
                abr.addRecord(AccBaseImpl.accDr, AccCode_Cus, cdsTranH.getDouble("OriAmount_"));
                abr.addRecord(AccBaseImpl.accCr, AAccCode, cdsTranH.getDouble("OriAmount_"));
            } else if (cdsTranH.getString("TB_").equals(TBType.BM.name())) {
                String cashCodeIn = cdsTranH.getString("CashCodeIn_");
                String cashCodeOut = cdsTranH.getString("CashCodeOut_");
                if (!"".equals(cdsTranH.getString("Remark_"))) {
                    abr.setSubject(cdsTranH.getString("Remark_"));
                } else {
                    abr.setSubject(Lang.as("转帐"));
                }

                abr.setTB(cdsTranH.getString("TB_"));
                abr.setTBNo(cdsTranH.getString("TBNo_"));
                abr.setTBDate(cdsTranH.getFastDate("TBDate_"));
                abr.addRecord(AccBaseImpl.accDr, PdmTools.getAccCodeByCode(this, cdsTranH.getString("DeptCode_")), cdsTranH.getDouble("OriAmount_"), cashCodeIn);
                abr.addRecord(AccBaseImpl.accCr, FinanceTools.getBankAccCode(this, cdsTranH.getString("BankName_")), cdsTranH.getDouble("OriAmount_"), cashCodeOut);
            }
        }

        return abr.saveToBook(1);
    }

    /**
     * Same flow as getCreateFYToAcc over APCashH, but with TB_ fixed to AP, so a number belonging
     * to another type is reported as not found.
     */
    private boolean getCreateAPToAcc(IHandle handle, DataSet dataOut, String tbNo) throws DataException {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.AP.name());
        f.byField("TBNo_", tbNo);
        f.byParam("ToAcc_=0 or ToAcc_=1");
        f.byField("Final_", true);
        f.add("select * from %s", new Object[]{"APCashH"});
        MysqlQuery ds = f.open();
        dataOut.append();
        dataOut.setValue("TB_", Lang.as("付款单"));
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));
        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + Lang.as("单号执行失败未找到，请核查！"));
            return false;
        } else if (ds.getInt("ToAcc_") == 1) {
            dataOut.setValue("Result_", tbNo + Lang.as("此单号已抛转会计凭证，请核查！"));
            return false;
        } else if (!this.APToAccBook(ds)) {
            dataOut.setValue("Result_", Lang.as("执行失败！"));
            return false;
        } else {
            ds.edit();
            ds.setValue("ToAcc_", 1);
            ds.post();
            dataOut.setValue("Result_", Lang.as("执行成功！"));
            return true;
        }
    }

    /**
     * Debits the supplier identified by ObjCode_ and credits the paying account with OriAmount_,
     * attaching CashCode_ to the credit line.
     */
    private boolean APToAccBook(MysqlQuery cdsTranH) throws DataException {
        FinancialDocument abr = Application.getBean(this, FinancialDocument.class);
        String cashCode = cdsTranH.getString("CashCode_");
        if (!"".equals(cdsTranH.getString("Remark_"))) {
            abr.setSubject(cdsTranH.getString("Remark_"));
        } else {
            abr.setSubject(Lang.as("进货支出登记"));
        }

        abr.setTB(cdsTranH.getString("TB_"));
        abr.setTBNo(cdsTranH.getString("TBNo_"));
        abr.setTBDate(cdsTranH.getFastDate("TBDate_"));
        String AccCode_Bank = cdsTranH.getString("AccCode_");
        String AccCode_Sup = ScmTools.getAccCode(this, cdsTranH.getString("ObjCode_"));
        // Only an exactly empty AccCode_ triggers the bank lookup. Unlike FYToAccBook the value is
        // not trimmed, so a value made of spaces is used as it stands.
        if ("".equals(AccCode_Bank)) {
            AccCode_Bank = FinanceTools.getBankAccCode(this, cdsTranH.getString("BankName_"));
        }

        abr.addRecord(AccBaseImpl.accDr, AccCode_Sup, cdsTranH.getDouble("OriAmount_"));
        abr.addRecord(AccBaseImpl.accCr, AccCode_Bank, cdsTranH.getDouble("OriAmount_"), cashCode);
        return abr.saveToBook(1);
    }

    /**
     * Receipt version of the create flow, reading ARCashH with TB_ fixed to AR.
     */
    private boolean getCreateARToAcc(IHandle handle, DataSet dataOut, String tbNo) throws DataException {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.AR.name());
        f.byField("TBNo_", tbNo);
        f.byParam("ToAcc_=0 or ToAcc_=1");
        f.byField("Final_", true);
        f.add("select * from %s", new Object[]{"ARCashH"});
        MysqlQuery ds = f.open();
        dataOut.append();
        dataOut.setValue("TB_", Lang.as("收款单"));
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));
        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + Lang.as("单号执行失败未找到，请核查！"));
            return false;
        } else if (ds.getInt("ToAcc_") == 1) {
            dataOut.setValue("Result_", tbNo + Lang.as("此单号已抛转会计凭证，请核查！"));
            return false;
        } else if (!this.ARToAccBook(ds)) {
            dataOut.setValue("Result_", Lang.as("执行失败！"));
            return false;
        } else {
            ds.edit();
            ds.setValue("ToAcc_", 1);
            ds.post();
            dataOut.setValue("Result_", Lang.as("执行成功！"));
            return true;
        }
    }

    /**
     * Credits the customer identified by ObjCode_ with OriAmount_ and debits the receiving side,
     * attaching CashCode_ to the bank line.
     */
    private boolean ARToAccBook(MysqlQuery cdsTranH) throws DataException {
        FinancialDocument abr = Application.getBean(this, FinancialDocument.class);
        String cashCode = cdsTranH.getString("CashCode_");
        String AccCode_Bank = FinanceTools.getBankAccCode(this, cdsTranH.getString("BankName_"));
        String AccCode_Cus = TAppCusInfo.GetAccCode(this, cdsTranH.getString("ObjCode_"));
        if (!"".equals(cdsTranH.getString("Remark_"))) {
            abr.setSubject(cdsTranH.getString("Remark_"));
        } else {
            abr.setSubject(Lang.as("销货收入登记"));
        }

        abr.setTB(cdsTranH.getString("TB_"));
        abr.setTBNo(cdsTranH.getString("TBNo_"));
        abr.setTBDate(cdsTranH.getFastDate("TBDate_"));
        // For BankName_ equal to 代收账户, the bank line is written with 0 and the next line debits
        // ACC_4100_1020 instead. With OriAmount_ 500, that gives a bank line of 0, ACC_4100_1020
        // 500 and a customer credit of 500. Any other bank name debits the bank 500 against the
        // customer credit of 500.
        abr.addRecord(AccBaseImpl.accDr, AccCode_Bank, "代收账户".equals(cdsTranH.getString("BankName_")) ? 0.0D : cdsTranH.getDouble("OriAmount_"), cashCode);
        if ("代收账户".equals(cdsTranH.getString("BankName_"))) {
            abr.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_4100_1020(), cdsTranH.getDouble("OriAmount_"));
        }

        abr.addRecord(AccBaseImpl.accCr, AccCode_Cus, cdsTranH.getDouble("OriAmount_"));
        return abr.saveToBook(1);
    }

    /**
     * Uses the same aggregate query as getALAmount, so an assembly whose Out and In totals are
     * equal never matches and is reported as not found. It returns void, so no static save helper
     * exists for AL, and the result is visible only in Result_.
     */
    private void getCreateALToAcc(IHandle handle, DataSet dataOut, String tbNo) throws DataException {
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.TB_", TBType.AL.name());
        f.byField("h.Final_", true);
        f.byParam("ToAcc_=0 or ToAcc_=1");
        f.byField("h.TBNo_", tbNo);
        f.add("select h.CorpNo_,h.TBNo_,h.TBDate_,h.ToAcc_,h.DeptCode_,");
        f.add("sum(case when b.Type_= 0 then b.OriAmount_ else 0 end) as OutAmount_,");
        f.add("sum(case when b.Type_= 1 then b.OriAmount_ else 0 end) as InAmount_ ");
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", new Object[]{"TranD2H", "TranD2B"});
        f.setOrderText("group by h.CorpNo_,h.TBNo_,h.TBDate_,h.ToAcc_,h.DeptCode_ having(OutAmount_<>InAmount_)");
        MysqlQuery ds = f.open();
        dataOut.append();
        dataOut.setValue("TB_", Lang.as("拆装单"));
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));
        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + Lang.as("单号执行失败未找到，请核查！"));
        } else if (ds.getInt("ToAcc_") == 1) {
            dataOut.setValue("Result_", tbNo + Lang.as("此单号已抛转会计凭证，请核查！"));
        } else if (!this.ALToAccBook(ds)) {
            dataOut.setValue("Result_", Lang.as("执行失败！"));
        } else {
            // The header flag is set with a direct update on TranD2H rather than by editing ds,
            // whose row comes from the grouped join; tbNo goes through escapeSql because the
            // statement is built by hand.
            String sql = String.format("update %s set ToAcc_=1 where CorpNo_='%s' and TBNo_='%s'", "TranD2H", this.getCorpNo(), escapeSql(tbNo));
            BatchScript bs = new BatchScript(this);
            bs.add(sql);
            bs.exec();
            dataOut.setValue("Result_", Lang.as("执行成功！"));
        }
    }

    /**
     * Debits ACC_4100_1010 and credits ACC_1200_1000 with OutAmount_ minus InAmount_; Out 500 and
     * In 450 give 50 on both lines, and Out 400 and In 450 give -50.
     */
    private boolean ALToAccBook(MysqlQuery cdsTranH) throws DataException {
        FinancialDocument abr = Application.getBean(this, FinancialDocument.class);
        if (!"".equals(cdsTranH.getString("Remark_"))) {
            abr.setSubject(cdsTranH.getString("Remark_"));
        } else {
            abr.setSubject(Lang.as("商品拆装单"));
        }

        // TB_ is set from the constant because the aggregate query's select list does not include
        // the header's TB_ column.
        abr.setTB(TBType.AL.name());
        abr.setTBNo(cdsTranH.getString("TBNo_"));
        abr.setTBDate(cdsTranH.getFastDate("TBDate_"));
        abr.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_4100_1010(), cdsTranH.getDouble("OutAmount_") - cdsTranH.getDouble("InAmount_"));
        abr.addRecord(AccBaseImpl.accCr, AccBaseFactory.get(this).ACC_1200_1000(), cdsTranH.getDouble("OutAmount_") - cdsTranH.getDouble("InAmount_"));
        return abr.saveToBook(1);
    }

    /**
     * Stocktake version of the create flow, reading TranC2H with TB_ fixed to AE.
     */
    private boolean getCreateAEToAcc(IHandle handle, DataSet dataOut, String tbNo) throws DataException {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.AE.name());
        f.byField("TBNo_", tbNo);
        f.byParam("ToAcc_=0 or ToAcc_=1");
        f.byField("Final_", true);
        f.add("select * from %s", new Object[]{"TranC2H"});
        MysqlQuery ds = f.open();
        dataOut.append();
        dataOut.setValue("TB_", Lang.as("盘点单"));
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));
        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + Lang.as("单号执行失败未找到，请核查！"));
            return false;
        } else if (ds.getInt("ToAcc_") == 1) {
            dataOut.setValue("Result_", tbNo + Lang.as("此单号已抛转会计凭证，请核查！"));
            return false;
        } else if (!this.AEToAccBook(ds)) {
            dataOut.setValue("Result_", Lang.as("执行失败！"));
            return false;
        } else {
            ds.edit();
            ds.setValue("ToAcc_", 1);
            ds.post();
            dataOut.setValue("Result_", Lang.as("执行成功！"));
            return true;
        }
    }

    /**
     * Debits ACC_1200_1000 and credits ACC_4100_1010 with the header's TOriAmount_ in a single
     * voucher.
     */
    private boolean AEToAccBook(MysqlQuery cdsTranH) throws DataException {
        FinancialDocument abr = Application.getBean(this, FinancialDocument.class);
        if (!"".equals(cdsTranH.getString("Remark_"))) {
            abr.setSubject(cdsTranH.getString("Remark_"));
        } else {
            abr.setSubject(Lang.as("商品盘点单"));
        }

        abr.setTB(cdsTranH.getString("TB_"));
        abr.setTBNo(cdsTranH.getString("TBNo_"));
        abr.setTBDate(cdsTranH.getFastDate("TBDate_"));
        abr.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_1200_1000(), cdsTranH.getDouble("TOriAmount_"));
        abr.addRecord(AccBaseImpl.accCr, AccBaseFactory.get(this).ACC_4100_1010(), cdsTranH.getDouble("TOriAmount_"));
        return abr.saveToBook(1);
    }

    /**
     * Purchase-return version of the create flow, reading TranA2H with TB_ fixed to BG.
     */
    private boolean getCreateBGToAcc(IHandle handle, DataSet dataOut, String tbNo) throws DataException {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.BG.name());
        f.byField("TBNo_", tbNo);
        f.byParam("ToAcc_=0 or ToAcc_=1");
        f.byField("Final_", true);
        f.add("select * from %s", new Object[]{"TranA2H"});
        MysqlQuery ds = f.open();
        dataOut.append();
        dataOut.setValue("TB_", Lang.as("进货退回单"));
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));
        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + Lang.as("单号执行失败未找到，请核查！"));
            return false;
        } else if (ds.getInt("ToAcc_") == 1) {
            dataOut.setValue("Result_", tbNo + Lang.as("此单号已抛转会计凭证，请核查！"));
            return false;
        } else if (!this.BGToAccBook(ds)) {
            dataOut.setValue("Result_", Lang.as("执行失败！"));
            return false;
        } else {
            ds.edit();
            ds.setValue("ToAcc_", 1);
            ds.post();
            dataOut.setValue("Result_", Lang.as("执行成功！"));
            return true;
        }
    }

    /**
     * Credits ACC_1200_1000 with TOriAmount_ and debits either the bank or the supplier; there is
     * no cash split as in ABToAccBook.
     */
    private boolean BGToAccBook(MysqlQuery cdsTranH) throws DataException {
        FinancialDocument abr = Application.getBean(this, FinancialDocument.class);
        if (!"".equals(cdsTranH.getString("Remark_"))) {
            abr.setSubject(cdsTranH.getString("Remark_"));
        } else {
            abr.setSubject(Lang.as("商品进货退回单"));
        }

        abr.setTB(cdsTranH.getString("TB_"));
        abr.setTBNo(cdsTranH.getString("TBNo_"));
        abr.setTBDate(cdsTranH.getFastDate("TBDate_"));
        String AccCode_Sup;
        String AccCode_Bank;
        // PayType_ 0 debits the bank named in BankName_; any other value debits the supplier in
        // SupCode_.
        if (cdsTranH.getInt("PayType_") == 0) {
            AccCode_Bank = FinanceTools.getBankAccCode(this, cdsTranH.getString("BankName_"));
            abr.addRecord(AccBaseImpl.accDr, AccCode_Bank, cdsTranH.getDouble("TOriAmount_"));
        } else {
            AccCode_Sup = ScmTools.getAccCode(this, cdsTranH.getString("SupCode_"));
            abr.addRecord(AccBaseImpl.accDr, AccCode_Sup, cdsTranH.getDouble("TOriAmount_"));
        }

        abr.addRecord(AccBaseImpl.accCr, AccBaseFactory.get(this).ACC_1200_1000(), cdsTranH.getDouble("TOriAmount_"));
        return abr.saveToBook(1);
    }

    /**
     * Purchase version of the create flow, reading TranA2H with TB_ fixed to AB.
     */
    private boolean getCreateABToAcc(IHandle handle, DataSet dataOut, String tbNo) throws DataException {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.AB.name());
        f.byField("TBNo_", tbNo);
        f.byField("Final_", true);
        f.byParam("ToAcc_=0 or ToAcc_=1");
        f.add("select * from %s", new Object[]{"TranA2H"});
        MysqlQuery ds = f.open();
        dataOut.append();
        dataOut.setValue("TB_", Lang.as("进货单"));
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));
        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + Lang.as("单号执行失败未找到，请核查！"));
            return false;
        } else if (ds.getInt("ToAcc_") == 1) {
            dataOut.setValue("Result_", tbNo + Lang.as("此单号已抛转会计凭证，请核查！"));
            return false;
        } else if (!this.ABToAccBook(ds)) {
            dataOut.setValue("Result_", Lang.as("执行失败！"));
            return false;
        } else {
            ds.edit();
            ds.setValue("ToAcc_", 1);
            ds.post();
            dataOut.setValue("Result_", Lang.as("执行成功！"));
            return true;
        }
    }

    /**
     * Debits ACC_1200_1000 with TOriAmount_ and credits the payment side. With PayType_ 1,
     * TOriAmount_ 1000 and CashAmount_ 300, the credits are 300 to the bank and 700 to the
     * supplier. PayType_ 0 credits the bank for the full 1000.
     */
    private boolean ABToAccBook(MysqlQuery cdsTranH) throws DataException {
        FinancialDocument abr = Application.getBean(this, FinancialDocument.class);
        if (!"".equals(cdsTranH.getString("Remark_"))) {
            abr.setSubject(cdsTranH.getString("Remark_"));
        } else {
            abr.setSubject(Lang.as("商品进货单"));
        }

        abr.setTB(cdsTranH.getString("TB_"));
        abr.setTBNo(cdsTranH.getString("TBNo_"));
        abr.setTBDate(cdsTranH.getFastDate("TBDate_"));
        abr.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_1200_1000(), cdsTranH.getDouble("TOriAmount_"));
        double TOriAmount = cdsTranH.getDouble("TOriAmount_");
        double CashAmount = cdsTranH.getDouble("CashAmount_");
        String AccCode_Bank;
        String AccCode_Sup;
        if (cdsTranH.getInt("PayType_") == 0) {
            AccCode_Bank = FinanceTools.getBankAccCode(this, cdsTranH.getString("BankName_"));
            abr.addRecord(AccBaseImpl.accCr, AccCode_Bank, TOriAmount);
        } else {
            // A CashAmount_ of zero skips the bank line entirely, so the supplier alone receives
            // TOriAmount_.
            if (CashAmount != 0.0D) {
                AccCode_Bank = FinanceTools.getBankAccCode(this, cdsTranH.getString("BankName_"));
                abr.addRecord(AccBaseImpl.accCr, AccCode_Bank, CashAmount);
            }

            AccCode_Sup = ScmTools.getAccCode(this, cdsTranH.getString("SupCode_"));
            // The supplier line is always added in this branch, even when CashAmount_ equals
            // TOriAmount_ and the amount is 0.
            abr.addRecord(AccBaseImpl.accCr, AccCode_Sup, TOriAmount - CashAmount);
        }

        return abr.saveToBook(1);
    }

    /**
     * Retail-return version of the create flow, reading TranB2H with TB_ fixed to AI.
     */
    private boolean getCreateAIToAcc(IHandle handle, DataSet dataOut, String tbNo) throws DataException {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.AI.name());
        f.byField("TBNo_", tbNo);
        f.byParam("ToAcc_=0 or ToAcc_=1");
        f.byField("Final_", true);
        f.add("select * from %s", new Object[]{"TranB2H"});
        MysqlQuery ds = f.open();
        dataOut.append();
        dataOut.setValue("TB_", Lang.as("零售退货单"));
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));
        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + Lang.as("单号执行失败未找到，请核查！"));
            return false;
        } else if (ds.getInt("ToAcc_") == 1) {
            dataOut.setValue("Result_", tbNo + Lang.as("此单号已抛转会计凭证，请核查！"));
            return false;
        } else if (!this.AIToAccBook(ds)) {
            dataOut.setValue("Result_", Lang.as("执行失败！"));
            return false;
        } else {
            ds.edit();
            ds.setValue("ToAcc_", 1);
            ds.post();
            dataOut.setValue("Result_", Lang.as("执行成功！"));
            return true;
        }
    }

    /**
     * Mirrors BEToAccBook with sides swapped. abr1 debits ACC_5100_1020 and credits the refund
     * accounts. abr3 debits ACC_1200_1000 and credits ACC_5200_1020 with TOriAmount_ plus profit.
     * abr2 is saved as TAccType.损益结转凭证.
     */
    private boolean AIToAccBook(MysqlQuery cdsTranH) throws DataException {
        FinancialDocument abr1 = Application.getBean(this, FinancialDocument.class);
        FinancialDocument abr2 = Application.getBean(this, FinancialDocument.class);
        FinancialDocument abr3 = Application.getBean(this, FinancialDocument.class);
        double AAmount = 0.0D;
        if (!"".equals(cdsTranH.getString("Remark_"))) {
            abr1.setSubject(cdsTranH.getString("Remark_"));
        } else {
            abr1.setSubject(Lang.as("零售退货单"));
        }

        abr1.setTB(cdsTranH.getString("TB_"));
        abr1.setTBNo(cdsTranH.getString("TBNo_"));
        abr1.setTBDate(cdsTranH.getFastDate("TBDate_"));
        if (!"".equals(cdsTranH.getString("Remark_"))) {
            abr2.setSubject(cdsTranH.getString("Remark_"));
        } else {
            abr2.setSubject(Lang.as("零售退货单"));
        }

        abr2.setTB(cdsTranH.getString("TB_"));
        abr2.setTBNo(cdsTranH.getString("TBNo_"));
        abr2.setTBDate(cdsTranH.getFastDate("TBDate_"));
        if (!"".equals(cdsTranH.getString("Remark_"))) {
            abr3.setSubject(cdsTranH.getString("Remark_"));
        } else {
            abr3.setSubject(Lang.as("零售退货单"));
        }

        abr3.setTB(cdsTranH.getString("TB_"));
        abr3.setTBNo(cdsTranH.getString("TBNo_"));
        abr3.setTBDate(cdsTranH.getFastDate("TBDate_"));
        // The sales-side debit is written first; the payment credits below use the same PayType_
        // split as BCToAccBook, on the credit side.
        abr1.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_5100_1020(), cdsTranH.getDouble("TOriAmount_"));
        String AccCode_Bank;
        String AccCode_Cus;
        if (cdsTranH.getInt("PayType_") == 0) {
            AccCode_Bank = FinanceTools.getBankAccCode(this, "");
            abr1.addRecord(AccBaseImpl.accCr, AccCode_Bank, cdsTranH.getDouble("TOriAmount_"));
        } else {
            if (cdsTranH.getDouble("CashAmount_") > 0.0D) {
                AccCode_Bank = FinanceTools.getBankAccCode(this, "");
                abr1.addRecord(AccBaseImpl.accCr, AccCode_Bank, cdsTranH.getDouble("CashAmount_"));
            }

            if (cdsTranH.getDouble("BankAmount_") > 0.0D) {
                AccCode_Bank = FinanceTools.getBankAccCode(this, cdsTranH.getString("BankName_"));
                abr1.addRecord(AccBaseImpl.accCr, AccCode_Bank, cdsTranH.getDouble("BankAmount_"));
            }

            if (cdsTranH.getDouble("FastAmount_") > 0.0D) {
                if ("".equals(cdsTranH.getString("FastCorpNo_"))) {
                    AccCode_Cus = TAppCusInfo.GetAccCode(this, cdsTranH.getString("CusCode_"));
                    abr1.addRecord(AccBaseImpl.accCr, AccCode_Cus, cdsTranH.getDouble("FastAmount_"));
                } else {
                    String AccCode_FastCorp = TAppCusInfo.GetAccCode(this, cdsTranH.getString("FastCorpNo_"));
                    abr1.addRecord(AccBaseImpl.accCr, AccCode_FastCorp, cdsTranH.getDouble("FastAmount_"));
                }
            }

            AAmount = cdsTranH.getDouble("TOriAmount_") - cdsTranH.getDouble("CashAmount_") - cdsTranH.getDouble("BankAmount_") - cdsTranH.getDouble("FastAmount_");
            if (AAmount != 0.0D) {
                AccCode_Cus = TAppCusInfo.GetAccCode(this, cdsTranH.getString("CusCode_"));
                abr1.addRecord(AccBaseImpl.accCr, AccCode_Cus, AAmount);
            }
        }

        // With TOriAmount_ 1000 and Profit_ -200, abr3 moves 800. abr2 then debits 800 to
        // ACC_5200_1020 and 200 to ACC_3100_1040 against a credit of 1000, so the voucher balances
        // for any profit value.
        double profit = Utils.roundTo(cdsTranH.getDouble("Profit_"), -2);
        abr3.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_1200_1000(), cdsTranH.getDouble("TOriAmount_") + profit);
        abr3.addRecord(AccBaseImpl.accCr, AccBaseFactory.get(this).ACC_5200_1020(), cdsTranH.getDouble("TOriAmount_") + profit);
        abr2.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_5200_1020(), cdsTranH.getDouble("TOriAmount_") + profit);
        // The profit line carries the negated profit on the debit side, so abr2's debits always
        // sum to TOriAmount_.
        abr2.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_3100_1040(), -profit);
        abr2.addRecord(AccBaseImpl.accCr, AccBaseFactory.get(this).ACC_5100_1020(), cdsTranH.getDouble("TOriAmount_"));
        return abr1.saveToBook(1) && abr2.saveToBook(2, TAccType.损益结转凭证) && abr3.saveToBook(3);
    }

    /**
     * Retail-sale version of the create flow, reading TranB2H with TB_ fixed to BE.
     */
    private boolean getCreateBEToAcc(IHandle handle, DataSet dataOut, String tbNo) throws DataException {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.BE.name());
        f.byField("TBNo_", tbNo);
        f.byField("Final_", true);
        f.byParam("ToAcc_=0 or ToAcc_=1");
        f.add("select * from %s", new Object[]{"TranB2H"});
        MysqlQuery ds = f.open();
        dataOut.append();
        dataOut.setValue("TB_", Lang.as("零售单"));
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));
        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + Lang.as("单号执行失败未找到，请核查！"));
            return false;
        } else if (ds.getInt("ToAcc_") == 1) {
            dataOut.setValue("Result_", tbNo + Lang.as("此单号已抛转会计凭证，请核查！"));
            return false;
        } else if (!this.BEToAccBook(ds)) {
            dataOut.setValue("Result_", Lang.as("执行失败！"));
            return false;
        } else {
            ds.edit();
            ds.setValue("ToAcc_", 1);
            ds.post();
            dataOut.setValue("Result_", Lang.as("执行成功！"));
            return true;
        }
    }

    /**
     * Same three-voucher structure and payment split as BCToAccBook, using the ACC_5100_1020 and
     * ACC_5200_1020 accounts.
     */
    private boolean BEToAccBook(MysqlQuery cdsTranH) throws DataException {
        double AAmount = 0.0D;
        FinancialDocument abr1 = Application.getBean(this, FinancialDocument.class);
        FinancialDocument abr2 = Application.getBean(this, FinancialDocument.class);
        FinancialDocument abr3 = Application.getBean(this, FinancialDocument.class);
        if (!"".equals(cdsTranH.getString("Remark_"))) {
            abr1.setSubject(cdsTranH.getString("Remark_"));
        } else {
            abr1.setSubject(Lang.as("零售单"));
        }

        abr1.setTB(cdsTranH.getString("TB_"));
        abr1.setTBNo(cdsTranH.getString("TBNo_"));
        abr1.setTBDate(cdsTranH.getFastDate("TBDate_"));
        if (!"".equals(cdsTranH.getString("Remark_"))) {
            abr2.setSubject(cdsTranH.getString("Remark_"));
        } else {
            abr2.setSubject(Lang.as("零售单"));
        }

        abr2.setTB(cdsTranH.getString("TB_"));
        abr2.setTBNo(cdsTranH.getString("TBNo_"));
        abr2.setTBDate(cdsTranH.getFastDate("TBDate_"));
        if (!"".equals(cdsTranH.getString("Remark_"))) {
            abr3.setSubject(cdsTranH.getString("Remark_"));
        } else {
            abr3.setSubject(Lang.as("零售单"));
        }

        abr3.setTB(cdsTranH.getString("TB_"));
        abr3.setTBNo(cdsTranH.getString("TBNo_"));
        abr3.setTBDate(cdsTranH.getFastDate("TBDate_"));
        String AccCode_Bank;
        String AccCode_Cus;
        if (cdsTranH.getInt("PayType_") == 0) {
            AccCode_Bank = FinanceTools.getBankAccCode(this, "");
            abr1.addRecord(AccBaseImpl.accDr, AccCode_Bank, cdsTranH.getDouble("TOriAmount_"));
        } else {
            if (cdsTranH.getDouble("CashAmount_") > 0.0D) {
                AccCode_Bank = FinanceTools.getBankAccCode(this, "");
                abr1.addRecord(AccBaseImpl.accDr, AccCode_Bank, cdsTranH.getDouble("CashAmount_"));
            }

            if (cdsTranH.getDouble("BankAmount_") > 0.0D) {
                AccCode_Bank = FinanceTools.getBankAccCode(this, cdsTranH.getString("BankName_"));
                abr1.addRecord(AccBaseImpl.accDr, AccCode_Bank, cdsTranH.getDouble("BankAmount_"));
            }

            if (cdsTranH.getDouble("FastAmount_") > 0.0D) {
                if ("".equals(cdsTranH.getString("FastCorpNo_"))) {
                    AccCode_Cus = TAppCusInfo.GetAccCode(this, cdsTranH.getString("CusCode_"));
                    abr1.addRecord(AccBaseImpl.accDr, AccCode_Cus, cdsTranH.getDouble("FastAmount_"));
                } else {
                    String AccCode_FastCorp = TAppCusInfo.GetAccCode(this, cdsTranH.getString("FastCorpNo_"));
                    abr1.addRecord(AccBaseImpl.accDr, AccCode_FastCorp, cdsTranH.getDouble("FastAmount_"));
                }
            }

            AAmount = cdsTranH.getDouble("TOriAmount_") - cdsTranH.getDouble("CashAmount_") - cdsTranH.getDouble("BankAmount_") - cdsTranH.getDouble("FastAmount_");
            if (AAmount != 0.0D) {
                AccCode_Cus = TAppCusInfo.GetAccCode(this, cdsTranH.getString("CusCode_"));
                abr1.addRecord(AccBaseImpl.accDr, AccCode_Cus, AAmount);
            }
        }

        abr1.addRecord(AccBaseImpl.accCr, AccBaseFactory.get(this).ACC_5100_1020(), cdsTranH.getDouble("TOriAmount_"));
        double profit = Utils.roundTo(cdsTranH.getDouble("Profit_"), -2);
        abr3.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_5200_1020(), cdsTranH.getDouble("TOriAmount_") - profit);
        abr3.addRecord(AccBaseImpl.accCr, AccBaseFactory.get(this).ACC_1200_1000(), cdsTranH.getDouble("TOriAmount_") - profit);
        abr2.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_5100_1020(), cdsTranH.getDouble("TOriAmount_"));
        abr2.addRecord(AccBaseImpl.accCr, AccBaseFactory.get(this).ACC_5200_1020(), cdsTranH.getDouble("TOriAmount_") - profit);
        abr2.addRecord(AccBaseImpl.accCr, AccBaseFactory.get(this).ACC_3100_1040(), profit);
        // All three saves run before the results are combined, so a failure in abr1 does not stop
        // abr2 and abr3 from being written, and the method still returns false.
        boolean f1 = abr1.saveToBook(1);
        boolean f2 = abr2.saveToBook(2, TAccType.损益结转凭证);
        boolean f3 = abr3.saveToBook(3);
        return f1 && f2 && f3;
    }

    /**
     * Customer-return version of the create flow, reading TranB2H with TB_ fixed to AG.
     */
    private boolean getCreateAGToAcc(IHandle handle, DataSet dataOut, String tbNo) throws DataException {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.AG.name());
        f.byField("TBNo_", tbNo);
        f.byField("Final_", true);
        f.byParam("ToAcc_=0 or ToAcc_=1");
        f.add("select * from %s", new Object[]{"TranB2H"});
        MysqlQuery ds = f.open();
        dataOut.append();
        dataOut.setValue("TB_", Lang.as("退货单"));
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));
        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + Lang.as("单号执行失败未找到，请核查！"));
            return false;
        } else if (ds.getInt("ToAcc_") == 1) {
            dataOut.setValue("Result_", tbNo + Lang.as("此单号已抛转会计凭证，请核查！"));
            return false;
        } else if (!this.AGToAccBook(ds)) {
            dataOut.setValue("Result_", Lang.as("执行失败！"));
            return false;
        } else {
            ds.edit();
            ds.setValue("ToAcc_", 1);
            ds.post();
            dataOut.setValue("Result_", Lang.as("执行成功！"));
            return true;
        }
    }

    /**
     * Line-for-line the same postings as AIToAccBook; only the fallback subject label differs.
     */
    private boolean AGToAccBook(MysqlQuery cdsTranH) throws DataException {
        FinancialDocument abr1 = Application.getBean(this, FinancialDocument.class);
        FinancialDocument abr2 = Application.getBean(this, FinancialDocument.class);
        FinancialDocument abr3 = Application.getBean(this, FinancialDocument.class);
        double AAmount = 0.0D;
        if (!"".equals(cdsTranH.getString("Remark_"))) {
            abr1.setSubject(cdsTranH.getString("Remark_"));
        } else {
            abr1.setSubject(Lang.as("客户退货单"));
        }

        abr1.setTB(cdsTranH.getString("TB_"));
        abr1.setTBNo(cdsTranH.getString("TBNo_"));
        abr1.setTBDate(cdsTranH.getFastDate("TBDate_"));
        if (!"".equals(cdsTranH.getString("Remark_"))) {
            abr2.setSubject(cdsTranH.getString("Remark_"));
        } else {
            abr2.setSubject(Lang.as("客户退货单"));
        }

        abr2.setTB(cdsTranH.getString("TB_"));
        abr2.setTBNo(cdsTranH.getString("TBNo_"));
        abr2.setTBDate(cdsTranH.getFastDate("TBDate_"));
        if (!"".equals(cdsTranH.getString("Remark_"))) {
            abr3.setSubject(cdsTranH.getString("Remark_"));
        } else {
            abr3.setSubject(Lang.as("客户退货单"));
        }

        abr3.setTB(cdsTranH.getString("TB_"));
        abr3.setTBNo(cdsTranH.getString("TBNo_"));
        abr3.setTBDate(cdsTranH.getFastDate("TBDate_"));
        abr1.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_5100_1020(), cdsTranH.getDouble("TOriAmount_"));
        String AccCode_Bank;
        String AccCode_Cus;
        if (cdsTranH.getInt("PayType_") == 0) {
            AccCode_Bank = FinanceTools.getBankAccCode(this, "");
            abr1.addRecord(AccBaseImpl.accCr, AccCode_Bank, cdsTranH.getDouble("TOriAmount_"));
        } else {
            if (cdsTranH.getDouble("CashAmount_") > 0.0D) {
                AccCode_Bank = FinanceTools.getBankAccCode(this, "");
                abr1.addRecord(AccBaseImpl.accCr, AccCode_Bank, cdsTranH.getDouble("CashAmount_"));
            }

            if (cdsTranH.getDouble("BankAmount_") > 0.0D) {
                AccCode_Bank = FinanceTools.getBankAccCode(this, cdsTranH.getString("BankName_"));
                abr1.addRecord(AccBaseImpl.accCr, AccCode_Bank, cdsTranH.getDouble("BankAmount_"));
            }

            if (cdsTranH.getDouble("FastAmount_") > 0.0D) {
                if ("".equals(cdsTranH.getString("FastCorpNo_"))) {
                    AccCode_Cus = TAppCusInfo.GetAccCode(this, cdsTranH.getString("CusCode_"));
                    abr1.addRecord(AccBaseImpl.accCr, AccCode_Cus, cdsTranH.getDouble("FastAmount_"));
                } else {
                    String AccCode_FastCorp = TAppCusInfo.GetAccCode(this, cdsTranH.getString("FastCorpNo_"));
                    abr1.addRecord(AccBaseImpl.accCr, AccCode_FastCorp, cdsTranH.getDouble("FastAmount_"));
                }
            }

            AAmount = cdsTranH.getDouble("TOriAmount_") - cdsTranH.getDouble("CashAmount_") - cdsTranH.getDouble("BankAmount_") - cdsTranH.getDouble("FastAmount_");
            if (AAmount != 0.0D) {
                AccCode_Cus = TAppCusInfo.GetAccCode(this, cdsTranH.getString("CusCode_"));
                abr1.addRecord(AccBaseImpl.accCr, AccCode_Cus, AAmount);
            }
        }

        double profit = Utils.roundTo(cdsTranH.getDouble("Profit_"), -2);
        abr3.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_1200_1000(), cdsTranH.getDouble("TOriAmount_") + profit);
        abr3.addRecord(AccBaseImpl.accCr, AccBaseFactory.get(this).ACC_5200_1020(), cdsTranH.getDouble("TOriAmount_") + profit);
        abr2.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_5200_1020(), cdsTranH.getDouble("TOriAmount_") + profit);
        abr2.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_3100_1040(), -profit);
        abr2.addRecord(AccBaseImpl.accCr, AccBaseFactory.get(this).ACC_5100_1020(), cdsTranH.getDouble("TOriAmount_"));
        return abr1.saveToBook(1) && abr2.saveToBook(2, TAccType.损益结转凭证) && abr3.saveToBook(3);
    }

    /**
     * Sales version of the create flow, reading TranB1H with TB_ fixed to BC.
     */
    private boolean getCreateBCToAcc(IHandle handle, DataSet dataOut, String tbNo) throws DataException {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.BC.name());
        f.byField("TBNo_", tbNo);
        f.byParam("ToAcc_=0 or ToAcc_=1");
        f.byField("Final_", true);
        f.add("select * from %s", new Object[]{"TranB1H"});
        MysqlQuery ds = f.open();
        dataOut.append();
        dataOut.setValue("TB_", Lang.as("销售单"));
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));
        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + Lang.as("单号执行失败未找到，请核查！"));
            return false;
        } else if (ds.getInt("ToAcc_") == 1) {
            dataOut.setValue("Result_", tbNo + Lang.as("此单号已抛转会计凭证，请核查！"));
            return false;
        } else if (!this.BCToAccBook(ds)) {
            dataOut.setValue("Result_", Lang.as("执行失败！"));
            return false;
        } else {
            ds.edit();
            ds.setValue("ToAcc_", 1);
            ds.post();
            dataOut.setValue("Result_", Lang.as("执行成功！"));
            return true;
        }
    }

    /**
     * Mirrors createOneAcc: an unrecognised type adds no result row and raises no error.
     */
    private void deleteOneAcc(IHandle handle, DataSet dataSet, String tbNo, String tb) throws DataException {
        if (tb.equals(TBType.BC.name())) {
            this.getDeleteBCToAcc(handle, dataSet, tbNo);
        }

        if (tb.equals(TBType.AG.name())) {
            this.getDeleteAGToAcc(handle, dataSet, tbNo);
        }

        if (tb.equals(TBType.BE.name())) {
            this.getDeleteBEToAcc(handle, dataSet, tbNo);
        }

        if (tb.equals(TBType.AI.name())) {
            this.getDeleteAIToAcc(handle, dataSet, tbNo);
        }

        if (tb.equals(TBType.AB.name())) {
            this.getDeleteABToAcc(handle, dataSet, tbNo);
        }

        if (tb.equals(TBType.BG.name())) {
            this.getDeleteBGToAcc(handle, dataSet, tbNo);
        }

        if (tb.equals(TBType.AE.name())) {
            this.getDeleteAEToAcc(handle, dataSet, tbNo);
        }

        if (tb.equals(TBType.AL.name())) {
            this.getDeleteALToAcc(handle, dataSet, tbNo);
        }

        if (tb.equals(TBType.AR.name())) {
            this.getDeleteARToAcc(handle, dataSet, tbNo);
        }

        if (tb.equals(TBType.AP.name())) {
            this.getDeleteAPToAcc(handle, dataSet, tbNo);
        }

        if (tb.equals(TBType.FY.name()) || tb.equals(TBType.RA.name()) || tb.equals(TBType.RB.name()) || tb.equals(TBType.PA.name()) || tb.equals(TBType.PB.name()) || tb.equals(TBType.BM.name())) {
            this.getDeleteFYToAcc(handle, dataSet, tbNo);
        }

    }

    /**
     * Finds the final APDeptH row for tbNo with no ToAcc_ filter and appends one result row. A
     * missing row or ToAcc_ 0 is reported; any other value, 2 included, goes on to
     * FinanceTools.deleteAccBook. The document's TBNo_ identifies the vouchers to remove.
     */
    private void getDeleteFYToAcc(IHandle handle, DataSet dataOut, String tbNo) throws DataException {
        String tb = Utils.copy(tbNo, 1, 2);
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TBNo_", tbNo);
        f.byField("Final_", true);
        f.add("select * from %s", new Object[]{"APDeptH"});
        MysqlQuery ds = f.open();
        dataOut.append();
        if (tb.equals(TBType.FY.name())) {
            dataOut.setValue("TB_", Lang.as("费用单"));
        }

        if (tb.equals(TBType.RA.name())) {
            dataOut.setValue("TB_", Lang.as("应收增加"));
        }

        if (tb.equals(TBType.RB.name())) {
            dataOut.setValue("TB_", Lang.as("应收减少"));
        }

        if (tb.equals(TBType.PA.name())) {
            dataOut.setValue("TB_", Lang.as("应付增加"));
        }

        if (tb.equals(TBType.PB.name())) {
            dataOut.setValue("TB_", Lang.as("应付减少"));
        }

        if (tb.equals(TBType.BM.name())) {
            dataOut.setValue("TB_", Lang.as("转账单"));
        }

        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));
        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + Lang.as("单号未找到，请核查！"));
        } else if (ds.getInt("ToAcc_") == 0) {
            dataOut.setValue("Result_", tbNo + Lang.as("此单号未抛转会计凭证，请核查！"));
        } else if (!FinanceTools.deleteAccBook(this, ds.getString("TBNo_"))) {
            dataOut.setValue("Result_", tbNo + Lang.as("撤销并删除会计凭证失败！"));
        } else {
            // ToAcc_ returns to 0 only after the vouchers are deleted, so a failed deletion keeps
            // the document marked and createAcc can later post it again only once the reset has
            // happened.
            ds.edit();
            ds.setValue("ToAcc_", 0);
            ds.post();
            dataOut.setValue("Result_", Lang.as("撤销并删除成功！"));
        }

    }

    /**
     * Payment version of the delete flow over APCashH with TB_ fixed to AP; the result-row rules
     * match getDeleteFYToAcc.
     */
    private void getDeleteAPToAcc(IHandle handle, DataSet dataOut, String tbNo) throws DataException {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.AP.name());
        f.byField("TBNo_", tbNo);
        f.byField("Final_", true);
        f.add("select * from %s", new Object[]{"APCashH"});
        MysqlQuery ds = f.open();
        dataOut.append();
        dataOut.setValue("TB_", Lang.as("付款单"));
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));
        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + Lang.as("单号未找到，请核查！"));
        } else if (ds.getInt("ToAcc_") == 0) {
            dataOut.setValue("Result_", tbNo + Lang.as("此单号未抛转会计凭证，请核查！"));
        } else if (!FinanceTools.deleteAccBook(this, ds.getString("TBNo_"))) {
            dataOut.setValue("Result_", tbNo + Lang.as("撤销并删除会计凭证失败！"));
        } else {
            ds.edit();
            ds.setValue("ToAcc_", 0);
            ds.post();
            dataOut.setValue("Result_", Lang.as("撤销并删除成功！"));
        }

    }

    /**
     * Receipt version of the delete flow over ARCashH with TB_ fixed to AR.
     */
    private void getDeleteARToAcc(IHandle handle, DataSet dataOut, String tbNo) throws DataException {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.AR.name());
        f.byField("TBNo_", tbNo);
        f.byField("Final_", true);
        f.add("select * from %s", new Object[]{"ARCashH"});
        MysqlQuery ds = f.open();
        dataOut.append();
        dataOut.setValue("TB_", Lang.as("收款单"));
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));
        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + Lang.as("单号未找到，请核查！"));
        } else if (ds.getInt("ToAcc_") == 0) {
            dataOut.setValue("Result_", tbNo + Lang.as("此单号未抛转会计凭证，请核查！"));
        } else if (!FinanceTools.deleteAccBook(this, ds.getString("TBNo_"))) {
            dataOut.setValue("Result_", tbNo + Lang.as("撤销并删除会计凭证失败！"));
        } else {
            ds.edit();
            ds.setValue("ToAcc_", 0);
            ds.post();
            dataOut.setValue("Result_", Lang.as("撤销并删除成功！"));
        }

    }

    /**
     * Assembly version of the delete flow. It reads the TranD2H header directly, with none of the
     * aggregation used when posting, so a balanced assembly is found here even though it cannot be
     * posted.
     */
    private void getDeleteALToAcc(IHandle handle, DataSet dataOut, String tbNo) throws DataException {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.AL.name());
        f.byField("TBNo_", tbNo);
        f.byField("Final_", true);
        f.add("select * from %s", new Object[]{"TranD2H"});
        MysqlQuery ds = f.open();
        dataOut.append();
        dataOut.setValue("TB_", Lang.as("拆装单"));
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));
        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + Lang.as("单号未找到，请核查！"));
        } else if (ds.getInt("ToAcc_") == 0) {
            dataOut.setValue("Result_", tbNo + Lang.as("此单号未抛转会计凭证，请核查！"));
        } else if (!FinanceTools.deleteAccBook(this, ds.getString("TBNo_"))) {
            dataOut.setValue("Result_", tbNo + Lang.as("撤销并删除会计凭证失败！"));
        } else {
            ds.edit();
            ds.setValue("ToAcc_", 0);
            ds.post();
            dataOut.setValue("Result_", Lang.as("撤销并删除成功！"));
        }

    }

    /**
     * Stocktake version of the delete flow over TranC2H with TB_ fixed to AE.
     */
    private void getDeleteAEToAcc(IHandle handle, DataSet dataOut, String tbNo) throws DataException {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.AE.name());
        f.byField("TBNo_", tbNo);
        f.byField("Final_", true);
        f.add("select * from %s", new Object[]{"TranC2H"});
        MysqlQuery ds = f.open();
        dataOut.append();
        dataOut.setValue("TB_", Lang.as("盘点单"));
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));
        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + Lang.as("单号未找到，请核查！"));
        } else if (ds.getInt("ToAcc_") == 0) {
            dataOut.setValue("Result_", tbNo + Lang.as("此单号未抛转会计凭证，请核查！"));
        } else if (!FinanceTools.deleteAccBook(this, ds.getString("TBNo_"))) {
            dataOut.setValue("Result_", tbNo + Lang.as("撤销并删除会计凭证失败！"));
        } else {
            ds.edit();
            ds.setValue("ToAcc_", 0);
            ds.post();
            dataOut.setValue("Result_", Lang.as("撤销并删除成功！"));
        }

    }

    /**
     * Purchase-return version of the delete flow over TranA2H with TB_ fixed to BG.
     */
    private void getDeleteBGToAcc(IHandle handle, DataSet dataOut, String tbNo) throws DataException {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.BG.name());
        f.byField("TBNo_", tbNo);
        f.byField("Final_", true);
        f.add("select * from %s", new Object[]{"TranA2H"});
        MysqlQuery ds = f.open();
        dataOut.append();
        dataOut.setValue("TB_", Lang.as("进货退回单"));
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));
        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + Lang.as("单号未找到，请核查！"));
        } else if (ds.getInt("ToAcc_") == 0) {
            dataOut.setValue("Result_", tbNo + Lang.as("此单号未抛转会计凭证，请核查！"));
        } else if (!FinanceTools.deleteAccBook(this, ds.getString("TBNo_"))) {
            dataOut.setValue("Result_", tbNo + Lang.as("撤销并删除会计凭证失败！"));
        } else {
            ds.edit();
            ds.setValue("ToAcc_", 0);
            ds.post();
            dataOut.setValue("Result_", Lang.as("撤销并删除成功！"));
        }

    }

    /**
     * Purchase version of the delete flow over TranA2H with TB_ fixed to AB.
     */
    private void getDeleteABToAcc(IHandle handle, DataSet dataOut, String tbNo) throws DataException {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.AB.name());
        f.byField("TBNo_", tbNo);
        f.byField("Final_", true);
        f.add("select * from %s", new Object[]{"TranA2H"});
        MysqlQuery ds = f.open();
        dataOut.append();
        dataOut.setValue("TB_", Lang.as("进货单"));
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));
        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + Lang.as("单号未找到，请核查！"));
        } else if (ds.getInt("ToAcc_") == 0) {
            dataOut.setValue("Result_", tbNo + Lang.as("此单号未抛转会计凭证，请核查！"));
        } else if (!FinanceTools.deleteAccBook(this, ds.getString("TBNo_"))) {
            dataOut.setValue("Result_", tbNo + Lang.as("撤销并删除会计凭证失败！"));
        } else {
            ds.edit();
            ds.setValue("ToAcc_", 0);
            ds.post();
            dataOut.setValue("Result_", Lang.as("撤销并删除成功！"));
        }

    }

    /**
     * Retail-return version of the delete flow over TranB2H with TB_ fixed to AI.
     */
    private void getDeleteAIToAcc(IHandle handle, DataSet dataOut, String tbNo) throws DataException {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.AI.name());
        f.byField("TBNo_", tbNo);
        f.byField("Final_", true);
        f.add("select * from %s", new Object[]{"TranB2H"});
        MysqlQuery ds = f.open();
        dataOut.append();
        dataOut.setValue("TB_", Lang.as("零售退货单"));
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));
        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + Lang.as("单号未找到，请核查！"));
        } else if (ds.getInt("ToAcc_") == 0) {
            dataOut.setValue("Result_", tbNo + Lang.as("此单号未抛转会计凭证，请核查！"));
        } else if (!FinanceTools.deleteAccBook(this, ds.getString("TBNo_"))) {
            dataOut.setValue("Result_", tbNo + Lang.as("撤销并删除会计凭证失败！"));
        } else {
            ds.edit();
            ds.setValue("ToAcc_", 0);
            ds.post();
            dataOut.setValue("Result_", Lang.as("撤销并删除成功！"));
        }

    }

    /**
     * Retail-sale version of the delete flow over TranB2H with TB_ fixed to BE.
     */
    private void getDeleteBEToAcc(IHandle handle, DataSet dataOut, String tbNo) throws DataException {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.BE.name());
        f.byField("TBNo_", tbNo);
        f.byField("Final_", true);
        f.add("select * from %s", new Object[]{"TranB2H"});
        MysqlQuery ds = f.open();
        dataOut.append();
        dataOut.setValue("TB_", Lang.as("零售单"));
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));
        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + Lang.as("单号未找到，请核查！"));
        } else if (ds.getInt("ToAcc_") == 0) {
            dataOut.setValue("Result_", tbNo + Lang.as("此单号未抛转会计凭证，请核查！"));
        } else if (!FinanceTools.deleteAccBook(this, ds.getString("TBNo_"))) {
            dataOut.setValue("Result_", tbNo + Lang.as("撤销并删除会计凭证失败！"));
        } else {
            ds.edit();
            ds.setValue("ToAcc_", 0);
            ds.post();
            dataOut.setValue("Result_", Lang.as("撤销并删除成功！"));
        }

    }

    /**
     * Customer-return version of the delete flow over TranB2H with TB_ fixed to AG.
     */
    private void getDeleteAGToAcc(IHandle handle, DataSet dataOut, String tbNo) throws DataException {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.AG.name());
        f.byField("TBNo_", tbNo);
        f.byField("Final_", true);
        f.add("select * from %s", new Object[]{"TranB2H"});
        MysqlQuery ds = f.open();
        dataOut.append();
        dataOut.setValue("TB_", Lang.as("退货单"));
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));
        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + Lang.as("单号未找到，请核查！"));
        } else if (ds.getInt("ToAcc_") == 0) {
            dataOut.setValue("Result_", tbNo + Lang.as("此单号未抛转会计凭证，请核查！"));
        } else if (!FinanceTools.deleteAccBook(this, ds.getString("TBNo_"))) {
            dataOut.setValue("Result_", tbNo + Lang.as("撤销并删除会计凭证失败！"));
        } else {
            ds.edit();
            ds.setValue("ToAcc_", 0);
            ds.post();
            dataOut.setValue("Result_", Lang.as("撤销并删除成功！"));
        }

    }

    /**
     * Sales version of the delete flow over TranB1H with TB_ fixed to BC.
     */
    private void getDeleteBCToAcc(IHandle handle, DataSet dataOut, String tbNo) throws DataException {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.BC.name());
        f.byField("TBNo_", tbNo);
        f.byField("Final_", true);
        f.add("select * from %s", new Object[]{"TranB1H"});
        MysqlQuery ds = f.open();
        dataOut.append();
        dataOut.setValue("TB_", Lang.as("销售单"));
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));
        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + Lang.as("单号未找到，请核查！"));
        } else if (ds.getInt("ToAcc_") == 0) {
            dataOut.setValue("Result_", tbNo + Lang.as("此单号未抛转会计凭证，请核查！"));
        } else if (!FinanceTools.deleteAccBook(this, ds.getString("TBNo_"))) {
            dataOut.setValue("Result_", tbNo + Lang.as("撤销并删除会计凭证失败！"));
        } else {
            ds.edit();
            ds.setValue("ToAcc_", 0);
            ds.post();
            dataOut.setValue("Result_", Lang.as("撤销并删除成功！"));
        }

    }

    /**
     * Returns true when table_H holds at least one final row for the corporation with ToAcc_
     * false, dated between the month bounds that toMonthBof and toMonthEof derive from ym. No TB_
     * filter is applied, so every document type stored in the table counts.
     */
    private boolean checkTBToAcc(String table_H, String ym) throws ParseException {
        Datetime TBDate_From = (new Datetime(ym)).toMonthBof();
        Datetime TBDate_To = (new Datetime(ym)).toMonthEof();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byBetween("TBDate_", TBDate_From, TBDate_To);
        // The flag is compared with false rather than a number, so only this unposted value is
        // matched; rows at ToAcc_ 2 are compared against the same false value.
        f.byField("ToAcc_", false);
        f.byField("Final_", true);
        f.add("select * from %s", new Object[]{table_H});
        MysqlQuery ds = f.open();
        return !ds.eof();
    }

    /**
     * Standalone entry point that passes this class to ServiceSign.buildSourceCode; none of the
     * service methods call it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(TAppTBToACC.class);
    }
}
