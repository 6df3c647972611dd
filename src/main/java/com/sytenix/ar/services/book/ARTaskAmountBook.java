/*
 * Rebuilds the AR balances of one book month. The steps must run in this order: ready creates the
 * buffer that enroll fills, one key per customer and currency, and reset reads that buffer. reset
 * zeroes the month's rows, loads the opening, then adds the buffered movements and derives the end
 * balance. save then writes the rows, unless the run is a preview. tb, row and openInit are
 * protected hooks that a subclass may override to run the same steps on another book.
 */
package com.sytenix.ar.services.book;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.IBookData;
import cn.cerc.mis.book.IResetBook;

import site.diteng.common.ar.services.book.data.ARAmountData;

/**
 * Recalculates a month of the AR balances (ARAPamount, TB_ AR): every row of the month starts from the
 * opening (the final ac_cr_init amounts in the opening month, else the end of the month before), then the
 * month's movements are added again.
 */
public class ARTaskAmountBook extends Handle implements IResetBook {
    /**
     * The order must match row(): FIELDS[i] takes row[i + 2]. So DiffAmount lands in ActualAmount_
     * and BillAmount in BillAmount_.
     */
    private static final String[] FIELDS = { "AddAmount_", "BackAmount_", "AddCrCpAmount_", "BackCrCpAmount_",
            "ActualAmount_", "AdjAmount_", "TaxAmount_", "BillAmount_", "IVAmount_" };
    private BatchManager manage;
    /**
     * The month's rows, loaded and rebuilt in reset and written in save.
     */
    private MysqlQuery dsBook;
    /**
     * In-memory movement totals keyed by ObjCode_ and Currency_, filled by enroll and used by
     * reset.
     */
    private DataSet dsBuff;

    @Override
    public void init(BatchManager manage) {
        this.manage = manage;
        this.setSession(manage.getSession());
    }

    @Override
    public void ready() {
        dsBuff = new DataSet();
    }

    protected String tb() {
        return "AR";
    }

    /** The row of the movement: object code, currency and the amounts in the order of FIELDS; null when not of this book. */
    protected Object[] row(IBookData dataItem) {
        // Data of any other kind yields null, so enroll declines it.
        if (!(dataItem instanceof ARAmountData data))
            return null;
        return new Object[] { data.getCusCode(), data.getCurrency(), data.getAddAmount(), data.getBackAmount(),
                data.getAddCrCpAmount(), data.getBackCrCpAmount(), data.getDiffAmount(), data.getAdjAmount(),
                data.getTaxAmount(), data.getBillAmount(), data.getIvAmount() };
    }

    /** The opening rows (ObjCode_, Currency_, EndAmount_) of the opening month. */
    protected void openInit(MysqlQuery dsInit) {
        dsInit.add("select ci.Code_ as ObjCode_,ci.Currency_,ai.amount_ as EndAmount_ from %s ai ", "ac_cr_init");
        dsInit.add("inner join %s ci on ai.corp_no_=ci.CorpNo_ and ai.cus_code_=ci.Code_ ", "cusinfo");
        dsInit.add("where ai.corp_no_='%s' and ai.ym_='%s' and ai.final_=1", getCorpNo(), manage.getBookMonth());
    }

    @Override
    public boolean enroll(IBookData dataItem, boolean virtual) {
        Object[] row = row(dataItem);
        // A movement without a customer code is declined.
        if (row == null || row[0] == null)
            return false;
        // A null currency is stored as an empty string, so it still forms one key.
        String currency = row[1] == null ? "" : (String) row[1];
        if (!dsBuff.locate("ObjCode_;Currency_", row[0], currency)) {
            dsBuff.append();
            dsBuff.setValue("ObjCode_", row[0]);
            dsBuff.setValue("Currency_", currency);
        }
        // A virtual movement adds only its BillAmount (row[9]) to the opening, not to the month's
        // movements. For example, a virtual bill of 100 raises InitAmount_ by 100.
        if (!virtual) {
            for (int i = 0; i < FIELDS.length; i++)
                dsBuff.setValue(FIELDS[i], dsBuff.getDouble(FIELDS[i]) + (double) row[i + 2]);
        } else {
            dsBuff.setValue("InitAmount_", dsBuff.getDouble("InitAmount_") + (double) row[9]);
        }
        return true;
    }

    @Override
    public void reset() {
        dsBook = new MysqlQuery(this);
        // All of the month's rows are loaded, with no row cap.
        dsBook.setMaximum(-1);
        dsBook.setBatchSave(true);
        dsBook.add("select * from %s", "ARAPamount");
        dsBook.add("where CorpNo_='%s' and YM_='%s' and TB_='%s'", getCorpNo(), manage.getBookMonth(), tb());
        dsBook.open();
        dsBook.first();
        // Existing rows are zeroed rather than removed. A key with no opening and no movement
        // therefore stays in the table at zero.
        while (dsBook.fetch()) {
            dsBook.edit();
            dsBook.setValue("InitAmount_", 0);
            dsBook.setValue("EndAmount_", 0);
            for (String field : FIELDS)
                dsBook.setValue(field, 0);
        }

        MysqlQuery dsInit = new MysqlQuery(this);
        dsInit.setMaximum(-1);
        // The opening month takes final ac_cr_init amounts; every later month takes the previous
        // month's EndAmount_ of this book.
        if (manage.getBookMonth().equals(manage.getInitMonth())) {
            openInit(dsInit);
        } else {
            // The month before the book month, e.g. 202401 reads 202312.
            String lastMonth = manage.getDateFrom().inc(Datetime.DateType.Month, -1).getYearMonth();
            dsInit.add("select ObjCode_,Currency_,EndAmount_ from %s ", "ARAPamount");
            dsInit.add("where CorpNo_='%s' and YM_='%s' and TB_='%s'", getCorpNo(), lastMonth, tb());
        }
        dsInit.open();
        while (dsInit.fetch()) {
            locate(dsInit.getString("ObjCode_"), dsInit.getString("Currency_"));
            // End starts at the opening, so a key with no movement this month carries the opening
            // forward.
            dsBook.setValue("InitAmount_", dsInit.getDouble("EndAmount_"));
            dsBook.setValue("EndAmount_", dsInit.getDouble("EndAmount_"));
        }

        dsBuff.first();
        while (dsBuff.fetch()) {
            locate(dsBuff.getString("ObjCode_"), dsBuff.getString("Currency_"));
            // Adds on any virtual amounts buffered for this key.
            dsBook.setValue("InitAmount_", dsBook.getDouble("InitAmount_") + dsBuff.getDouble("InitAmount_"));
            for (String field : FIELDS)
                dsBook.setValue(field, dsBook.getDouble(field) + dsBuff.getDouble(field));
            // Only BillAmount_ moves the balance. For example, an opening of 1000 with bill totals
            // of 300 and -200 gives an end of 1100.
            dsBook.setValue("EndAmount_", dsBook.getDouble("InitAmount_") + dsBook.getDouble("BillAmount_"));
        }
    }

    /**
     * Leaves dsBook editing the row for the key, appending a new row with its key fields and a
     * zero opening when none exists.
     */
    private void locate(String objCode, String currency) {
        if (dsBook.locate("ObjCode_;Currency_", objCode, currency)) {
            dsBook.edit();
        } else {
            dsBook.append();
            dsBook.setValue("CorpNo_", getCorpNo());
            dsBook.setValue("YM_", manage.getBookMonth());
            dsBook.setValue("TB_", tb());
            dsBook.setValue("ObjCode_", objCode);
            dsBook.setValue("Currency_", currency);
            dsBook.setValue("InitAmount_", 0);
        }
    }

    @Override
    public void save() {
        if (dsBook != null) {
            // EndAmount_ is rounded as each row is posted, so it covers every row being saved.
            dsBook.onBeforePost(ds -> ds.setValue("EndAmount_", Utils.roundTo(ds.getDouble("EndAmount_"), -2)));
            // A preview skips the write, but the rows are still cleared.
            if (!manage.isPreviewUpdate())
                dsBook.save();
            dsBook.clear();
        }
    }
}
