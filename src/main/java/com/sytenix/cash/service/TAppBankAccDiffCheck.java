/*
 * Compares, for one company and month, the amounts recorded on the bank side with the amounts
 * posted to ledger accounts whose ObjCode_ equals the bank code, and writes the results into the
 * output dataset. bankAccDiffCheck works on opening and closing balances, with one row per bank.
 * bankAccDiffDetailCheck works per document number. It first appends document rows from several
 * source tables with their amount in BankAmount_. It then merges ledger voucher lines into those
 * rows by TBNo_ as AccAmount_. Both methods build everything in dataOut, so the helpers depend on
 * the current row and on the order in which they are called.
 */
package com.sytenix.cash.service;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.text.ParseException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component
@Scope("prototype")
public class TAppBankAccDiffCheck extends CustomService {
    
    /**
     * Only an exactly empty YM_ is rejected. For each BankAmount record of the month, a row is
     * appended and the ledger amounts are filled in for it. Both differences are then computed.
     * For example, a bank opening of 1000 and a ledger opening of 950 give DiffInitAmount_ 50.
     * When Diff_ is true, rows with no difference are removed afterwards.
     */
    public boolean bankAccDiffCheck() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String ym = headIn.getString("YM_");
        DataValidateException.stopRun(Lang.as("年月日不允许为空"), "".equals(ym));
        boolean diff = headIn.getBoolean("Diff_");
        // 先获取银行期初期末数据
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("YM_", ym);
        f.add("select BankCode_,InitAmount_,EndAmount_ from %s", "BankAmount");
        MysqlQuery ds = f.open();
        ds.first();
        while (ds.fetch()) {
            // The appended row becomes the current row. getAccAndOutput then moves to the row
            // found by locate on BankCode_, and the difference lines below read and write
            // whichever row is current afterwards.
            this.dataOut().append();
            this.dataOut().setValue("BankCode_", ds.getString("BankCode_"));
            this.dataOut().setValue("BankInitAmount_", ds.getDouble("InitAmount_"));
            this.dataOut().setValue("BankEndAmount_", ds.getDouble("EndAmount_"));
            // 获取账务期初期末数据
            this.getAccAndOutput(ds.getString("BankCode_"), ym);
            // 期初差异 = 银行期初 - 账务期初
            double diffInit = this.dataOut().getDouble("BankInitAmount_") - this.dataOut().getDouble("AccInitAmount_");
            // When getAccAndOutput found no ledger record, AccInitAmount_ and AccEndAmount_ stay
            // unset on this row, and the subtraction uses whatever getDouble returns for them.
            this.dataOut().setValue("DiffInitAmount_", diffInit);
            // 期末差异 = 银行期末 - 账务期末
            double diffEnd = this.dataOut().getDouble("BankEndAmount_") - this.dataOut().getDouble("AccEndAmount_");
            this.dataOut().setValue("DiffEndAmount_", diffEnd);
        }
        // 筛选差异部分
        if (diff) {
            // The loop calls next only when a row is kept, because it relies on delete to leave
            // the cursor on the following row. Equality is exact double comparison, so a
            // difference of 0.001 keeps the row.
            this.dataOut().first();
            while (!this.dataOut().eof()) {
                // 当期初数据及期末数据都相同时删除该行数据
                if (this.dataOut().getDouble("BankInitAmount_") == this.dataOut().getDouble("AccInitAmount_")
                        && this.dataOut().getDouble("BankEndAmount_") == this.dataOut().getDouble("AccEndAmount_")) {
                    this.dataOut().delete();
                } else
                    this.dataOut().next();
            }
        }
        return true;
    }
    
    /**
     * Reads AC_Amount2 joined to AccType2 for accounts whose ObjCode_ equals the bank code. Only
     * the first returned record is used, so if several accounts map to one bank, just one
     * account's amounts are copied. The locate call changes the current output row to the first
     * row with that BankCode_.
     */
    private void getAccAndOutput(String objCode, String ym) {
        BuildQuery f = new BuildQuery(this);
        f.byField("aa.CorpNo_", this.getCorpNo());
        f.byField("at.ObjCode_", objCode);
        f.byField("aa.YM_", ym);
        f.add("select aa.*,at.ObjCode_ from %s aa inner join %s at ", "AC_Amount2", "AccType2");
        f.add("on aa.CorpNo_=at.CorpNo_ and aa.AccCode_=at.Code_");
        MysqlQuery ds = f.open();
        if (!ds.eof()) {
            if (this.dataOut().locate("BankCode_", objCode)) {
                this.dataOut().setValue("AccInitAmount_", ds.getDouble("InitAmount_"));
                this.dataOut().setValue("AccEndAmount_", ds.getDouble("EndAmount_"));
            }
        }
        
    }
    
    /**
     * The helpers must run in this order. The document helpers append rows carrying BankAmount_,
     * and getAccAmount, running last, can then add ledger amounts to those rows by TBNo_.
     * Afterwards every row gets DiffAmount_. For example, a bank amount of 500 and a ledger amount
     * of 480 give 20.
     */
    public boolean bankAccDiffDetailCheck() throws DataValidateException, ParseException {
        DataRow headIn = this.dataIn().head();
        String bankCode = headIn.getString("BankCode_");
        DataValidateException.stopRun(Lang.as("银行名称不允许为空"), "".equals(bankCode));
        String ym = headIn.getString("YM_");
        DataValidateException.stopRun(Lang.as("年月不允许为空"), "".equals(ym));
        // 获取客户单据金额
        this.getCusAmount(ym, bankCode);
        // 获取供应商单据金额
        this.getSupAmount(ym, bankCode);
        // 获取银行单据金额
        this.getBank(ym, bankCode);
        // 获取账务金额
        this.getAccAmount(bankCode, ym);
        boolean diff = headIn.getBoolean("Diff_");
        this.dataOut().first();
        // When Diff_ is set, a row with an exact zero difference is deleted and the loop continues
        // without next, relying on delete to move the cursor on. Any other row is advanced past
        // normally.
        while (!this.dataOut().eof()) {
            // 差异 = 银行 - 账务
            double diffEnd = this.dataOut().getDouble("BankAmount_") - this.dataOut().getDouble("AccAmount_");
            this.dataOut().setValue("DiffAmount_", diffEnd);
            if (diff) {
                if (diffEnd == 0) {
                    this.dataOut().delete();
                    continue;
                }
            }
            this.dataOut().next();
        }
        return true;
    }
    
    /**
     * Appends rows from TranB1H restricted to TB_ equal to BC, then from TranB2H with TB_ other
     * than 'BC', then from ARCashH.
     */
    private void getCusAmount(String ym, String bankCode) throws ParseException {
        this.getBAmount(bankCode, ym, "TranB1H", TBType.BC.name());
        this.getBAmount(bankCode, ym, "TranB2H", TBType.AG.name());
        this.getARAmount(bankCode, ym);
    }
    
    /**
     * Covers final documents dated from the first day given by ym to the end of that month, and
     * only those with a nonzero bank or cash amount. One row per document is appended, taking
     * CashAmount_ when bankCode equals Lang.as of the cash label and BankAmount_ otherwise.
     */
    private void getBAmount(String bankCode, String ym, String table, String tb) throws ParseException {
        Datetime TBDate_From = new FastDate(ym);
        Datetime TBDate_To = TBDate_From.toMonthEof();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        // Documents with a null or empty BankName_ are matched under the literal '现金', so they
        // fall under that bank code.
        f.byField("(case when ifnull(BankName_,'')='' then '现金' else BankName_ end)", bankCode);
        f.byField("Final_", true);
        f.byParam("(BankAmount_<>0 or CashAmount_ <> 0)");
        f.byBetween("TBDate_", TBDate_From, TBDate_To);
        // tb is compared only to BC. Any other value selects every TB_ except 'BC', so its own
        // text never reaches the query.
        if (tb.equals(TBType.BC.name()))
            f.byField("TB_", tb);
        else
            f.byParam("TB_<>'BC'");
        f.add("select TBNo_,BankName_,PayType_,TOriAmount_,BankAmount_,CashAmount_");
        f.add("from %s", table);
        MysqlQuery ds = f.open();
        while (ds.fetch()) {
            if (Lang.as("现金").equals(bankCode)) {
                this.dataOut().append();
                this.dataOut().setValue("TBNo_", ds.getString("TBNo_"));
                this.dataOut().setValue("BankCode_", bankCode);
                this.dataOut().setValue("BankAmount_", ds.getDouble("CashAmount_"));
                this.dataOut().post();
            } else {
                this.dataOut().append();
                this.dataOut().setValue("TBNo_", ds.getString("TBNo_"));
                this.dataOut().setValue("BankCode_", bankCode);
                this.dataOut().setValue("BankAmount_", ds.getDouble("BankAmount_"));
                this.dataOut().post();
            }
        }
    }
    
    /**
     * Matches BankName_ exactly, without the empty-name mapping used in getBAmount. Each final
     * ARCashH document in the month adds a row with OriAmount_ as its bank amount.
     */
    private void getARAmount(String bankCode, String ym) throws ParseException {
        Datetime TBDate_From = new FastDate(ym);
        Datetime TBDate_To = TBDate_From.toMonthEof();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("Final_", true);
        f.byField("BankName_", bankCode);
        f.byBetween("TBDate_", TBDate_From, TBDate_To);
        f.add("select TBNo_,BankName_,OriAmount_ ");
        f.add("from %s", "ARCashH");
        MysqlQuery ds = f.open();
        while (ds.fetch()) {
            this.dataOut().append();
            this.dataOut().setValue("TBNo_", ds.getString("TBNo_"));
            this.dataOut().setValue("BankCode_", bankCode);
            this.dataOut().setValue("BankAmount_", ds.getDouble("OriAmount_"));
            this.dataOut().post();
        }
    }
    
    private void getSupAmount(String ym, String bankCode) throws ParseException {
        // 获取现金付款单付款记录
        this.updateAAmount(bankCode, ym);
        // 获取应付单付款记录
        this.updateAPAmount(bankCode, ym);
    }
    
    /**
     * The TranA2H query runs for every bank code, but rows are appended only when bankCode equals
     * the cash label. For any other bank, its results are read and dropped.
     */
    private void updateAAmount(String bankCode, String ym) throws ParseException {
        Datetime TBDate_From = new FastDate(ym);
        Datetime TBDate_To = TBDate_From.toMonthEof();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("Final_", true);
        f.byField("(case when ifnull(BankName_,'')='' then '现金' else BankName_ end)", bankCode);
        f.byParam("(CashAmount_ <> 0)");
        f.byBetween("TBDate_", TBDate_From, TBDate_To);
        f.add("select TBNo_,BankName_,TOriAmount_,CashAmount_");
        f.add("from %s", "TranA2H");
        MysqlQuery ds = f.open();
        while (ds.fetch()) {
            if (Lang.as("现金").equals(bankCode)) {
                this.dataOut().append();
                this.dataOut().setValue("TBNo_", ds.getString("TBNo_"));
                this.dataOut().setValue("BankCode_", bankCode);
                this.dataOut().setValue("BankAmount_", ds.getDouble("CashAmount_"));
                this.dataOut().post();
            }
        }
    }
    
    /**
     * Each final APCashH document of the month whose BankName_ equals the bank code adds a row
     * carrying OriAmount_.
     */
    private void updateAPAmount(String bankCode, String ym) throws ParseException {
        Datetime TBDate_From = new FastDate(ym);
        Datetime TBDate_To = TBDate_From.toMonthEof();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("Final_", true);
        f.byField("BankName_", bankCode);
        f.byBetween("TBDate_", TBDate_From, TBDate_To);
        f.add("select TBNo_,BankName_,OriAmount_");
        f.add("from %s", "APCashH");
        MysqlQuery ds = f.open();
        while (ds.fetch()) {
            this.dataOut().append();
            this.dataOut().setValue("TBNo_", ds.getString("TBNo_"));
            this.dataOut().setValue("BankCode_", bankCode);
            this.dataOut().setValue("BankAmount_", ds.getDouble("OriAmount_"));
            this.dataOut().post();
        }
    }
    
    /**
     * Both helpers read APDeptH and differ in the TB_ value they select.
     */
    private void getBank(String ym, String bankCode) throws ParseException {
        // 获取应付付款登记付款记录
        this.updateFYAmount(bankCode, ym);
        // 获取费用付款登记付款记录
        this.updateBMAmount(bankCode, ym);
    }
    
    /**
     * Only final APDeptH documents of type FY in the month whose BankName_ equals the bank code
     * are listed, each with OriAmount_.
     */
    private void updateFYAmount(String bankCode, String ym) throws ParseException {
        Datetime TBDate_From = new FastDate(ym);
        Datetime TBDate_To = TBDate_From.toMonthEof();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("Final_", true);
        f.byBetween("TBDate_", TBDate_From, TBDate_To);
        f.byField("TB_", TBType.FY.name());
        f.byField("BankName_", bankCode);
        f.add("select TBNo_,BankName_,OriAmount_");
        f.add("from %s", "APDeptH");
        MysqlQuery ds = f.open();
        while (ds.fetch()) {
            this.dataOut().append();
            this.dataOut().setValue("TBNo_", ds.getString("TBNo_"));
            this.dataOut().setValue("BankCode_", bankCode);
            this.dataOut().setValue("BankAmount_", ds.getDouble("OriAmount_"));
            this.dataOut().post();
        }
    }
    
    /**
     * A BM document of the month matches when either the scmbank entry linked through DeptCode_
     * has this bank name, or its own BankName_ equals it.
     */
    private void updateBMAmount(String bankCode, String ym) throws ParseException {
        Datetime TBDate_From = new FastDate(ym);
        Datetime TBDate_To = TBDate_From.toMonthEof();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.Final_", true);
        // 银行名称直接拼入条件，需先转义
        String safeCode = bankCode == null ? null : bankCode.replace("\\", "\\\\").replace("'", "''");
        f.byParam(String.format("(dt.Name_='%s' or h.BankName_='%s')", safeCode, safeCode));
        f.byBetween("h.TBDate_", TBDate_From, TBDate_To);
        f.byField("h.TB_", TBType.BM.name());
        f.add("select h.TBNo_,h.BankName_,h.DeptCode_,h.OriAmount_");
        f.add("from %s h", "APDeptH");
        // The left join keeps documents without a matching scmbank entry, so BankName_ alone can
        // still match them. The join also requires dt.CorpNo_ to equal the current company.
        f.add("left join %s dt on dt.CorpNo_='%s' and dt.CorpNo_=h.CorpNo_ and h.DeptCode_=dt.Code_", "scmbank",
                getCorpNo());
        MysqlQuery ds = f.open();
        while (ds.fetch()) {
            this.dataOut().append();
            this.dataOut().setValue("TBNo_", ds.getString("TBNo_"));
            this.dataOut().setValue("BankCode_", bankCode);
            this.dataOut().setValue("BankAmount_", ds.getDouble("OriAmount_"));
            this.dataOut().post();
        }
    }
    
    /**
     * Collects voucher lines from AC_TranB joined to their final AC_TranH header in the month
     * (b.Pit_ = h.It_) and to AccType2, keeping accounts whose ObjCode_ equals the bank code. A
     * line whose TBNo_ has no row yet appends a ledger-only row, so the next line with the same
     * number is added to that row.
     */
    private void getAccAmount(String bankCode, String ym) throws ParseException {
        Datetime TBDate_From = new Datetime(ym).toMonthBof();
        Datetime TBDate_To = new Datetime(ym).toMonthEof();
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", getCorpNo());
        f.byField("h.Final_", true);
        f.byField("at.ObjCode_", bankCode);
        f.byBetween("h.TBDate_", TBDate_From, TBDate_To);
        f.add("select b.*,at.ObjCode_ from %s b inner join %s h  ", "AC_TranB", "AC_TranH");
        f.add("on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ and b.Pit_=h.It_");
        f.add("inner join %s at on b.CorpNo_=at.CorpNo_ and b.AccCode_=at.Code_", "AccType2");
        MysqlQuery ds = f.open();
        while (ds.fetch()) {
            // locate finds the first row with this number. Several voucher lines for one document
            // are summed into AccAmount_.
            if (this.dataOut().locate("TBNo_", ds.getString("TBNo_"))) {
                this.dataOut().edit();
                this.dataOut().setValue("AccAmount_", this.dataOut().getDouble("AccAmount_") + ds.getDouble("Amount_"));
                this.dataOut().post();
            } else {
                this.dataOut().append();
                this.dataOut().setValue("TBNo_", ds.getString("TBNo_"));
                this.dataOut().setValue("BankCode_", bankCode);
                this.dataOut().setValue("AccAmount_", ds.getDouble("Amount_"));
                this.dataOut().post();
            }
        }
    }
    
}
