/*
 * Builds the monthly ARAPamount rows tagged TB_='AS', one per customer and currency, from
 * VipAmountData and ARAmountData items. init must run first to keep the batch manager and session.
 * ready then creates the buffer, and enroll adds each item into it. reset rebuilds the month's
 * book rows from an opening balance plus the buffered movements. save rounds EndAmount_ and writes
 * the rows unless the run is a preview. The book rows (dsBook) and the buffer (dsBuff) are shared
 * between these calls, so ready must run before enroll, and reset before save.
 */
package com.sytenix.ar.services.book;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.IBookData;
import cn.cerc.mis.book.IResetBook;

import site.diteng.common.ar.services.book.data.ARAmountData;
import site.diteng.common.ar.services.book.data.VipAmountData;

@LastModified(main = "张三", name = "张三", date = "2024-04-15")
public class ASTaskAmountBook extends Handle implements IResetBook {
    /**
     * Set by init; reset, save and getCusInfo read the corp, book month, initial month, period
     * start date and preview flag from it.
     */
    private BatchManager manage;
    private MysqlQuery dsBook;
    /**
     * Buffer with one row per ObjCode_ and Currency_ pair; enroll fills it and reset merges it
     * into dsBook.
     */
    private DataSet dsBuff;
    /**
     * Customer codes with SalesMode_=1, loaded on the first call to getCusInfo and reused for the
     * rest of the run.
     */
    private MysqlQuery dsCus;

    @Override
    public void init(BatchManager manage) {
        this.manage = manage;
        this.setSession(manage.getSession());
    }

    /**
     * Replaces the buffer, so anything enrolled before a later call to ready is dropped.
     */
    @Override
    public void ready() {
        // 此表為臨時表不需要加sql
        dsBuff = new DataSet();
    }

    /**
     * Returns false for other item types and for AR items whose customer is not in the
     * SalesMode_=1 list, and true once the item is buffered. VIP items skip that customer check.
     */
    @Override
    public boolean enroll(IBookData dataItem, boolean virtual) {
        if (dataItem instanceof VipAmountData) {
            VipAmountData data = (VipAmountData) dataItem;
            // Moves to the pair's row or appends one, so the following setValue calls always
            // change the row for this customer and currency.
            if (!dsBuff.locate("ObjCode_;Currency_", data.getCusCode(), data.getCurrency())) {
                dsBuff.append();
                dsBuff.setValue("ObjCode_", data.getCusCode());
                dsBuff.setValue("Currency_", data.getCurrency());
            }

            // A real item adds its document amounts to the movement columns. A virtual item only
            // shifts InitAmount_ by add - back - diff + adj; for example 100 - 30 - 10 + 5 adds
            // 65.
            if (!virtual) {
                // 写入单据金额
                write(dsBuff, data);
            } else {
                // 写入实际盈亏金额
                dsBuff.setValue("InitAmount_", dsBuff.getDouble("InitAmount_") + data.getAddAmount() - data.getBackAmount() - data.getDiffAmount() + data.getAdjAmount());
            }
        } else if (dataItem instanceof ARAmountData) {
            ARAmountData data = (ARAmountData) dataItem;
            DataRow cusInfo = this.getCusInfo(data.getCusCode());
            // A customer not found in the SalesMode_=1 list is rejected before any buffer row is
            // created for it.
            if (cusInfo == null) {
                // 非直营
                return false;
            }

            if (!dsBuff.locate("ObjCode_;Currency_", data.getCusCode(), data.getCurrency())) {
                dsBuff.append();
                dsBuff.setValue("ObjCode_", data.getCusCode());
                dsBuff.setValue("Currency_", data.getCurrency());

            }

            if (!virtual) {
                // 写入单据金额
                write(dsBuff, data);
            } else {
                // 写入实际盈亏金额
                dsBuff.setValue("InitAmount_", dsBuff.getDouble("InitAmount_") + data.getAddAmount() - data.getBackAmount() - data.getDiffAmount() + data.getAdjAmount());
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the month's rows in three passes: zero them, load the opening balances, then merge
     * the buffer. It uses dsBuff from ready and manage from init.
     */
    @Override
    public void reset() {
        dsBook = new MysqlQuery(this);
        dsBook.setMaximum(-1);
        dsBook.setBatchSave(true);
        dsBook.add("select * from %s", "ARAPamount");
        dsBook.add("where CorpNo_='%s'", getCorpNo());
        dsBook.add("and YM_='%s' and TB_='AS' ", manage.getBookMonth());
        dsBook.open();

        // 期初为0
        dsBook.first();
        // Every existing row is zeroed first, so each run builds the totals again instead of
        // adding to the previous run's values. Rows are kept rather than deleted, so a pair with
        // no opening balance and no movement is saved as all zeros.
        while (dsBook.fetch()) {
            dsBook.edit();
            dsBook.setValue("InitAmount_", 0);
            dsBook.setValue("AddAmount_", 0);
            dsBook.setValue("BackAmount_", 0);
            dsBook.setValue("ActualAmount_", 0);
            dsBook.setValue("EndAmount_", 0);
            dsBook.setValue("AdjAmount_", 0);
            dsBook.setValue("BillAmount_", 0);
            dsBook.setValue("AddCrCpAmount_", 0);
            dsBook.setValue("BackCrCpAmount_", 0);
        }
        // 读取期初
        MysqlQuery dsInit = new MysqlQuery(this);
        dsInit.setMaximum(-1);
        // In the initial month the opening comes from final ac_cr_init entries for SalesMode_=1
        // customers. In any other month it is the previous month's EndAmount_ from the AS rows.
        if (manage.getBookMonth().equals(manage.getInitMonth())) {
            // 如果是启用账期,就去抓ac_cr_init客户的期初账务
            dsInit.add("select ci.Code_ as ObjCode_,ci.Currency_,ai.amount_ as EndAmount_ from %s ai ", "ac_cr_init");
            dsInit.add("inner join %s ci on ai.corp_no_=ci.CorpNo_ and ai.cus_code_=ci.Code_ ", "cusinfo");
            dsInit.add("where ai.corp_no_='%s' and ai.ym_='%s' and ai.final_=1", getCorpNo(), manage.getBookMonth());
            dsInit.add("and ci.SalesMode_=1");
        } else {
            // 不是启用月份,就去抓上月的期末金额
            String lastMonth = manage.getDateFrom().inc(Datetime.DateType.Month, -1).getYearMonth();
            dsInit.add("select ObjCode_,Currency_,EndAmount_ from %s ", "ARAPamount");
            dsInit.add("where CorpNo_='%s' and YM_='%s' and TB_='AS'", getCorpNo(), lastMonth);
        }

        dsInit.open();
        dsInit.first();
        while (dsInit.fetch()) {
            String objCode = dsInit.getString("ObjCode_");
            String currency = dsInit.getString("Currency_");
            // A pair that has an opening balance but no row this month gets a new row carrying the
            // corp, month, keys and TB_.
            if (dsBook.locate("ObjCode_;Currency_", objCode, currency)) {
                dsBook.edit();
            } else {
                dsBook.append();
                dsBook.setValue("CorpNo_", this.getCorpNo());
                dsBook.setValue("YM_", manage.getBookMonth());
                dsBook.setValue("ObjCode_", objCode);
                dsBook.setValue("Currency_", currency);
                dsBook.setValue("TB_", "AS");
            }
            // 读取期初金额
            dsBook.setValue("InitAmount_", dsInit.getDouble("EndAmount_"));
            // EndAmount_ starts equal to the opening, so a pair with no movement carries its
            // balance forward unchanged.
            dsBook.setValue("EndAmount_", dsInit.getDouble("EndAmount_"));
        }
        dsInit.clear();

        // 写入账变
        dsBook.first();
        dsBuff.first();
        // Each buffer row first adds its virtual net to InitAmount_ and then its movement columns.
        // For example, opening 100, virtual net 20 and BillAmount_ 50 give InitAmount_ 120 and
        // EndAmount_ 170.
        while (dsBuff.fetch()) {
            String objCode = dsBuff.getString("ObjCode_");
            String currency = dsBuff.getString("Currency_");
            if (!dsBook.locate("ObjCode_;Currency_", objCode, currency)) {
                dsBook.append();
                dsBook.setValue("CorpNo_", this.getCorpNo());
                dsBook.setValue("YM_", manage.getBookMonth());
                dsBook.setValue("ObjCode_", objCode);
                dsBook.setValue("Currency_", currency);
                dsBook.setValue("TB_", "AS");
                dsBook.setValue("InitAmount_", dsBuff.getDouble("InitAmount_"));
            } else {
                dsBook.edit();
                dsBook.setValue("InitAmount_", dsBook.getDouble("InitAmount_") + dsBuff.getDouble("InitAmount_"));
            }
            this.write(dsBook, dsBuff);
            // Only BillAmount_ feeds the closing balance; the other movement columns are recorded
            // but do not change EndAmount_.
            dsBook.setValue("EndAmount_", dsBook.getDouble("InitAmount_") + dsBook.getDouble("BillAmount_"));
        }
    }

    /**
     * Does nothing if reset never created dsBook. In preview mode nothing is written, but the rows
     * are still cleared.
     */
    @Override
    public void save() {
        if (dsBook != null) {
            // Before each row is posted, EndAmount_ is rounded with Utils.roundTo(value, -2); the
            // other columns are not rounded.
            dsBook.onBeforePost(ds -> ds.setValue("EndAmount_", Utils.roundTo(ds.getDouble("EndAmount_"), -2)));
            if (!manage.isPreviewUpdate())
                dsBook.save();
            dsBook.clear();
        }
    }

    /**
     * Returns the cached customer row, or null when the code is not in the SalesMode_=1 list. The
     * query uses manage as its handle.
     */
    private DataRow getCusInfo(String cusCode) {
        if (dsCus == null) {
            dsCus = new MysqlQuery(manage);
            dsCus.add("select Code_ from %s", "cusinfo");
            dsCus.add("where CorpNo_='%s' and SalesMode_=1", this.manage.getCorpNo());
            dsCus.open();
        }
        return dsCus.lookup("Code_", cusCode);
    }

    /**
     * Adds a VIP item's seven movement amounts to the current buffer row; the item's diff amount
     * goes into ActualAmount_.
     */
    private void write(DataSet dsBuff, VipAmountData data) {
        dsBuff.setValue("AddAmount_", dsBuff.getDouble("AddAmount_") + data.getAddAmount());
        dsBuff.setValue("BackAmount_", dsBuff.getDouble("BackAmount_") + data.getBackAmount());
        dsBuff.setValue("ActualAmount_", dsBuff.getDouble("ActualAmount_") + data.getDiffAmount());
        dsBuff.setValue("AdjAmount_", dsBuff.getDouble("AdjAmount_") + data.getAdjAmount());
        dsBuff.setValue("BillAmount_", dsBuff.getDouble("BillAmount_") + data.getBillAmount());
        dsBuff.setValue("AddCrCpAmount_", dsBuff.getDouble("AddCrCpAmount_") + data.getAddCrCpAmount());
        dsBuff.setValue("BackCrCpAmount_", dsBuff.getDouble("BackCrCpAmount_") + data.getBackCrCpAmount());
    }

    /**
     * Adds an AR item's movement amounts with the same column mapping as the VIP overload.
     */
    private void write(DataSet dsBuff, ARAmountData data) {
        dsBuff.setValue("AddAmount_", dsBuff.getDouble("AddAmount_") + data.getAddAmount());
        dsBuff.setValue("BackAmount_", dsBuff.getDouble("BackAmount_") + data.getBackAmount());
        dsBuff.setValue("ActualAmount_", dsBuff.getDouble("ActualAmount_") + data.getDiffAmount());
        dsBuff.setValue("AdjAmount_", dsBuff.getDouble("AdjAmount_") + data.getAdjAmount());
        dsBuff.setValue("BillAmount_", dsBuff.getDouble("BillAmount_") + data.getBillAmount());
        dsBuff.setValue("AddCrCpAmount_", dsBuff.getDouble("AddCrCpAmount_") + data.getAddCrCpAmount());
        dsBuff.setValue("BackCrCpAmount_", dsBuff.getDouble("BackCrCpAmount_") + data.getBackCrCpAmount());
    }

    /**
     * Adds the current buffer row's movement columns onto the current book row; InitAmount_ is
     * handled by the caller, not here.
     */
    private void write(MysqlQuery dsBook, DataSet dsBuff) {
        dsBook.setValue("AddAmount_", dsBook.getDouble("AddAmount_") + dsBuff.getDouble("AddAmount_"));
        dsBook.setValue("BackAmount_", dsBook.getDouble("BackAmount_") + dsBuff.getDouble("BackAmount_"));
        dsBook.setValue("ActualAmount_", dsBook.getDouble("ActualAmount_") + dsBuff.getDouble("ActualAmount_"));
        dsBook.setValue("AdjAmount_", dsBook.getDouble("AdjAmount_") + dsBuff.getDouble("AdjAmount_"));
        dsBook.setValue("BillAmount_", dsBook.getDouble("BillAmount_") + dsBuff.getDouble("BillAmount_"));
        dsBook.setValue("AddCrCpAmount_", dsBook.getDouble("AddCrCpAmount_") + dsBuff.getDouble("AddCrCpAmount_"));
        dsBook.setValue("BackCrCpAmount_", dsBook.getDouble("BackCrCpAmount_") + dsBuff.getDouble("BackCrCpAmount_"));
    }
}
