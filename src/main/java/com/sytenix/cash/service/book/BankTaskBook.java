/*
 * Recalculates monthly bank balances per bank code for a batch book run. The BatchManager's
 * session drives init, then ready, then enroll for each bank movement, then reset and save. enroll
 * sums movements into an in-memory buffer keyed by BankCode_. reset rebuilds the month's
 * BankAmount rows from opening balances plus that buffer, and save writes them back. Opening
 * balances come from confirmed opening records in the opening month, and otherwise from the
 * previous month's closing rows.
 */
package com.sytenix.cash.service.book;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SyncDataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.IBookData;
import cn.cerc.mis.book.IResetBook;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.cash.services.book.data.BankData;

@LastModified(name = "王明", date = "2024-02-20")
public class BankTaskBook extends Handle implements IResetBook {
    /**
     * Batch context supplying session, book month, opening month, period start and preview flag;
     * set by init and read by every later step.
     */
    private BatchManager manage;
    /**
     * BankAmount rows for the book month, built in reset and saved or cleared in save; null until
     * reset runs, which save checks.
     */
    private MysqlQuery dsBook;
    /**
     * One row per BankCode_ holding the summed InitAmount_, InAmount_, OutAmount_ and
     * LocalEndAmount_ collected by enroll.
     */
    private DataSet dsBuff;
    /**
     * Opening balances keyed by BankCode_ with EndAmount_, loaded at most once per run by
     * loadInitAmount.
     */
    private MysqlQuery dsInit;

    @Override
    public void init(BatchManager manage) {
        this.manage = manage;
        setSession(manage.getSession());
    }

    /**
     * Resets the caches for a new run. Only in batch mode for the opening month, it refuses to
     * proceed while any unconfirmed opening record with a nonzero amount exists for that month.
     */
    @Override
    public void ready() throws WorkingException {
        // Clearing dsInit makes loadInitAmount query again instead of reusing the previous run's
        // balances.
        dsInit = null;
        dsBuff = new DataSet();
        // 非批量模式不处理
        if (!manage.isBatchMode()) {
            return;
        }
        // 批量模式且为开帐月时，需判断期初开帐记录是否确认
        if (manage.isBatchMode() && manage.getBookMonth().equals(manage.getInitMonth())) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.setMaximum(1);
            ds.add("select * from %s", "ac_bank_init");
            ds.add("where corp_no_='%s'", this.getCorpNo());
            ds.add("and final_=0 and amount_<>0");
            ds.add("and ym_=%s", manage.getBookMonth());
            ds.setMaximum(1);
            ds.open();
            // A single matching row is enough to block, so the query is limited to one row.
            if (ds.size() > 0) {
                throw new WorkingException(Lang.as("\u8d44\u91d1\u671f\u521d\u5f00\u5e10\u8bb0\u5f55\u672a\u786e\u8ba4\uff0c\u65e0\u6cd5\u56de\u7b97\uff01"));
            }
        }
    }

    /**
     * 登记数据到缓存
     *
     * @param dataItem
     * @param virtual  是否为虚拟登记
     */
    @Override
    public boolean enroll(IBookData dataItem, boolean virtual) {
        // Any item that is not BankData is rejected with false, without touching the buffer.
        if (!(dataItem instanceof BankData)) {
            return false;
        }
        BankData data = (BankData) dataItem;
        // Each bank code gets a single buffer row; the first item for a code appends it and later
        // items accumulate there.
        if (!dsBuff.locate("BankCode_", data.getBankCode())) {
            dsBuff.append();
            dsBuff.setValue("BankCode_", data.getBankCode());
        }

        if (!virtual)
            this.write(dsBuff, data);
        else { // 虚拟数据计入期初
            // Virtual items only move the opening balance by their net flow, leaving InAmount_ and
            // OutAmount_ unchanged; for example, in 100 and out 30 add 70 to InitAmount_.
            dsBuff.setValue("InitAmount_", dsBuff.getDouble("InitAmount_") + data.getInAmount() - data.getOutAmount());
            dsBuff.setValue("LocalEndAmount_", dsBuff.getDouble("LocalEndAmount_") + data.getLocalEndAmount());
        }
        return true;
    }

    /**
     * 将回算结果，以银行代码为依据，更新BankAmount表
     *
     * @throws DataException
     */
    @Override
    public void reset() throws DataException {
        // Zeroes the month's existing amounts first, so recalculation starts from scratch and
        // never adds onto stale totals. It then applies opening balances and finally the buffered
        // movements; this order matters because write derives EndAmount_ from InitAmount_.
        dsBook = new MysqlQuery(this);
        dsBook.setMaximum(-1);
        dsBook.setBatchSave(true);
        dsBook.add("select * from %s ", "BankAmount");
        dsBook.add("where CorpNo_='%s' and YM_='%s'", this.getCorpNo(), manage.getBookMonth());
        dsBook.open();
        // 清空金额数
        dsBook.first();
        // Rows are only edited in memory here; nothing reaches the database until save.
        while (dsBook.fetch()) {
            dsBook.edit();
            dsBook.setValue("InitAmount_", 0);
            dsBook.setValue("InAmount_", 0);
            dsBook.setValue("OutAmount_", 0);
            dsBook.setValue("EndAmount_", 0);
            dsBook.setValue("LocalEndAmount_", 0);
        }
        loadInitAmount();
        // Both callbacks read dsInit values. When src is null, the bank code has an opening
        // balance but no book row yet, so a row is appended with it. When tar is null, the book
        // row has no opening balance and starts from zero.
        SyncDataSet sync = new SyncDataSet(dsBook, dsInit, "BankCode_");
        sync.execute((src, tar) -> {
            if (src == null) {
                dsBook.append();
                dsBook.setValue("CorpNo_", this.getCorpNo());
                dsBook.setValue("YM_", manage.getBookMonth());
                dsBook.setValue("BankCode_", dsInit.getString("BankCode_"));
                dsBook.setValue("InitAmount_", dsInit.getDouble("EndAmount_"));
                dsBook.setValue("InitExRate_", dsInit.getDouble("EndExRate_"));
                dsBook.setValue("EndExRate_", dsInit.getDouble("EndExRate_"));
            } else if (tar == null) {
                dsBook.edit();
                dsBook.setValue("InitAmount_", 0);
            } else {
                dsBook.edit();
                dsBook.setValue("InitAmount_", dsInit.getDouble("EndAmount_"));
                dsBook.setValue("LocalInitAmount_", dsInit.getDouble("EndAmount_") * dsBook.getDouble("InitExRate_"));
            }
        });

        // Same pairing against the buffer. Book rows without movements get EndAmount_ recomputed
        // from their new opening balance. Codes found only in the buffer become new rows, and
        // matching rows add the buffered opening shift and movements.
        sync = new SyncDataSet(dsBook, dsBuff, "BankCode_");
        sync.execute((src, tar) -> {
            if (tar == null) {
                dsBook.edit();
                dsBook.setValue("EndAmount_", dsBook.getDouble("InitAmount_") + dsBook.getDouble("InAmount_") - dsBook.getDouble("OutAmount_"));
            } else if (src == null) {
                dsBook.append();
                dsBook.setValue("CorpNo_", this.getCorpNo());
                dsBook.setValue("YM_", manage.getBookMonth());
                dsBook.setValue("BankCode_", dsBuff.getString("BankCode_"));
                dsBook.setValue("InitAmount_", dsBuff.getDouble("InitAmount_"));
                dsBook.setValue("LocalInitAmount_", dsBook.getDouble("InitAmount_") * dsBook.getDouble("InitExRate_"));
                write(dsBook, dsBuff);
            } else {
                dsBook.edit();
                // Adds the virtual opening shift on top of the balance carried in from dsInit; for
                // example, 500 carried plus 70 virtual gives 570.
                dsBook.setValue("InitAmount_", dsBook.getDouble("InitAmount_") + dsBuff.getDouble("InitAmount_"));
                dsBook.setValue("LocalInitAmount_", dsBook.getDouble("InitAmount_") * dsBook.getDouble("InitExRate_"));
                write(dsBook, dsBuff);
            }
        });
    }

    /**
     * Rounds EndAmount_ to two decimals as each row is posted and skips the database write in
     * preview mode. It then clears dsBook whether or not it was saved.
     */
    @Override
    public void save() {
        if (dsBook != null) {
            // 更新数据
            dsBook.onBeforePost(ds -> {
                // 写入数据库时，期末金额限制为2位小数
                ds.setValue("EndAmount_", Utils.roundTo(ds.getDouble("EndAmount_"), -2));
            });
            // 保存数据进数据库
            if (!manage.isPreviewUpdate()) {
                dsBook.save();
            }
            dsBook.clear();
        }
    }

    /**
     * Loads opening balances once; later calls reuse dsInit until ready clears it.
     */
    private void loadInitAmount() {
        if (dsInit != null)
            return;

        dsInit = new MysqlQuery(this);
        dsInit.setMaximum(-1);
        // In the opening month the balances are the confirmed (final_=1) opening records. The join
        // on scmbank supplies the bank name as BankCode_.
        if (manage.getBookMonth().equals(manage.getInitMonth())) {
            dsInit.add("select ci.Name_ as BankCode_,ai.amount_ as EndAmount_ from %s ai ", "ac_bank_init");
            dsInit.add("inner join %s ci on ai.corp_no_=ci.CorpNo_ and ai.bank_name_=ci.Name_ ", "scmbank");
            dsInit.add("where ai.corp_no_='%s' and ai.ym_='%s' and ai.final_=1", this.getCorpNo(), manage.getBookMonth());
        } else {
            // 取上月期末金额作为本月期初
            String lastMonth = manage.getDateFrom().inc(Datetime.DateType.Month, -1).getYearMonth();
            // The previous month is one month before the period start date; for example, a period
            // starting in March reads February's rows.
            dsInit.add("select BankCode_,EndAmount_,EndExRate_ from %s ", "BankAmount");
            dsInit.add("where CorpNo_='%s' and YM_='%s'", this.getCorpNo(), lastMonth);
        }
        dsInit.open();
    }

    /**
     * Adds a real movement's inflow, outflow and local closing amount to the buffer row for its
     * bank code.
     */
    private void write(DataSet dsBuff, BankData data) {
        // 计算收付
        dsBuff.setValue("InAmount_", dsBuff.getDouble("InAmount_") + data.getInAmount());
        dsBuff.setValue("OutAmount_", dsBuff.getDouble("OutAmount_") + data.getOutAmount());
        dsBuff.setValue("LocalEndAmount_", dsBuff.getDouble("LocalEndAmount_") + data.getLocalEndAmount());
    }

    /**
     * Adds the buffered inflow and outflow to the book row and recomputes EndAmount_ as
     * InitAmount_ + InAmount_ - OutAmount_. InitAmount_ must therefore already be final; for
     * example, 570 + 200 - 50 gives 720.
     */
    private void write(MysqlQuery dsBook, DataSet dsBuff) {
        dsBook.setValue("InAmount_", dsBook.getDouble("InAmount_") + dsBuff.getDouble("InAmount_"));
        dsBook.setValue("OutAmount_", dsBook.getDouble("OutAmount_") + dsBuff.getDouble("OutAmount_"));
        // 期末金额随收付金额一起更新
        dsBook.setValue("EndAmount_", dsBook.getDouble("InitAmount_") + dsBook.getDouble("InAmount_") - dsBook.getDouble("OutAmount_"));
        dsBook.setValue("LocalEndAmount_", dsBook.getDouble("LocalEndAmount_") + dsBuff.getDouble("LocalEndAmount_"));
    }
}
