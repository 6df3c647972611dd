/*
 * Rebuilds a month's balances per obj_code_ in t_invoice_month_amount from scratch, unlike the
 * incremental CRIVAmountBook. enroll buffers movements per code in dsBuff. reset then zeroes every
 * stored row of the book month for tb(), seeds each previous-month code with its end_amount_ as
 * both opening and closing balance, and applies the buffer. save writes the result. ready must
 * precede enroll and reset must precede save, while tb and asData are protected points a subclass
 * can override to rebuild another kind of row from other data.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.IBookData;
import cn.cerc.mis.book.IResetBook;

import com.sytenix.ar.services.book.CRIVAmountData;

import site.diteng.common.admin.other.TBType;

@LastModified(name = "赵强", date = "2023-11-03")
public class CRIVTaskAmountBook extends Handle implements IResetBook {
    private BatchManager manage;
    private DataSet dsBuff;
    private MysqlQuery dsBook;

    @Override
    public void init(BatchManager manage) {
        this.manage = manage;
        this.setSession(manage.getSession());
    }

    @Override
    public void ready() throws DataException {
        dsBuff = new DataSet();
    }

    /** The kind of the book's rows (tb_). */
    protected String tb() {
        return TBType.CR.name();
    }

    /** The movement as this book reads it, or null when it is not one of this book's. */
    protected CRIVAmountData asData(IBookData bookData) {
        return bookData instanceof CRIVAmountData data ? data : null;
    }

    @Override
    public boolean enroll(IBookData bookData, boolean virtual) throws DataException {
        var data = asData(bookData);
        // Data that asData does not recognise is declined, leaving it to other books.
        if (data == null) {
            return false;
        }

        if (!dsBuff.locate("obj_code_", data.getObjCode())) {
            dsBuff.append();
            dsBuff.setValue("obj_code_", data.getObjCode());
        }

        if (!virtual) {
            write(dsBuff, data);
        } else {
            dsBuff.setValue("init_amount_", Utils.roundTo(dsBuff.getDouble("init_amount_") + data.getAddAmount() -
                    data.getFinishAmount(), -4));
        }
        return true;
    }

    @Override
    public void reset() throws DataException {
        dsBook = new MysqlQuery(manage);
        dsBook.setMaximum(-1);
        dsBook.setBatchSave(true);
        dsBook.add("select * from %s", "t_invoice_month_amount");
        SqlWhere where = dsBook.addWhere();
        where.eq("corp_no_", manage.getCorpNo());
        where.eq("ym_", manage.getBookMonth());
        where.eq("tb_", tb());
        where.build();
        dsBook.open();
        dsBook.first();
        // Every stored row of the month is zeroed first, so a code with neither a previous-month
        // balance nor movements ends at zero instead of keeping old totals.
        while (dsBook.fetch()) {
            dsBook.edit();
            dsBook.setValue("init_amount_", 0);
            dsBook.setValue("add_amount_", 0);
            dsBook.setValue("finish_amount_", 0);
            dsBook.setValue("end_amount_", 0);
        }

        // Seeds come from the month before the one holding dateFrom, matched on the same company
        // and tb().
        String yearMonth = manage.getDateFrom().inc(Datetime.DateType.Month, -1).getYearMonth();
        MysqlQuery dsInit = new MysqlQuery(manage);
        dsInit.setMaximum(-1);
        dsInit.add("select obj_code_,end_amount_ from %s ", "t_invoice_month_amount");
        SqlWhere where2 = dsInit.addWhere();
        where2.eq("corp_no_", manage.getCorpNo());
        where2.eq("ym_", yearMonth);
        where2.eq("tb_", tb());
        where2.build();
        dsInit.open();
        dsInit.first();
        while (dsInit.fetch()) {
            String objCode = dsInit.getString("obj_code_");
            if (dsBook.locate("obj_code_", objCode)) {
                dsBook.edit();
            } else {
                dsBook.append();
                dsBook.setValue("corp_no_", manage.getCorpNo());
                dsBook.setValue("ym_", manage.getBookMonth());
                dsBook.setValue("obj_code_", objCode);
                dsBook.setValue("tb_", tb());
            }
            // A carried code opens and closes on last month's end_amount_; for example, 40 gives
            // init 40 and end 40 before any movements.
            dsBook.setValue("init_amount_", dsInit.getDouble("end_amount_"));
            dsBook.setValue("end_amount_", dsInit.getDouble("end_amount_"));
            dsBook.setValue("finish_amount_", 0);
            dsBook.setValue("add_amount_", 0);
        }

        dsBook.first();
        dsBuff.first();
        while (dsBuff.fetch()) {
            String objCode = dsBuff.getString("obj_code_");
            // A code with movements but no stored or carried row starts from an opening balance of
            // zero.
            if (!dsBook.locate("obj_code_", objCode)) {
                dsBook.append();
                dsBook.setValue("corp_no_", manage.getCorpNo());
                dsBook.setValue("ym_", manage.getBookMonth());
                dsBook.setValue("obj_code_", objCode);
                dsBook.setValue("tb_", tb());
                dsBook.setValue("init_amount_", 0);
            } else {
                dsBook.edit();
                // A code that is already present also gains the buffer's virtual opening amount,
                // and write adds its add and finish totals.
                dsBook.setValue("init_amount_", Utils.roundTo(dsBook.getDouble("init_amount_") + dsBuff.getDouble("init_amount_"), -4));
            }
            write(dsBook, dsBuff);
            // The end balance is recomputed as init + add - finish to four decimals; for example,
            // 40 + 70 - 20 gives 90.
            dsBook.setValue("end_amount_", Utils.roundTo(dsBook.getDouble("init_amount_") + dsBook.getDouble("add_amount_") -
                    dsBook.getDouble("finish_amount_"), -4));
        }
    }

    @Override
    public void save() throws DataException {
        if (dsBook != null) {
            // In preview the rebuild is computed but not written, and the rows are cleared either
            // way.
            if (!manage.isPreviewUpdate()) {
                dsBook.save();
            }
            dsBook.clear();
        }
    }

    private void write(DataSet dsBuff, CRIVAmountData data) {
        dsBuff.setValue("add_amount_", dsBuff.getDouble("add_amount_") + data.getAddAmount());
        dsBuff.setValue("finish_amount_", dsBuff.getDouble("finish_amount_") + data.getFinishAmount());
    }

    private void write(MysqlQuery dsBook, DataSet dsBuff) {
        dsBook.setValue("add_amount_", dsBook.getDouble("add_amount_") + dsBuff.getDouble("add_amount_"));
        dsBook.setValue("finish_amount_", dsBook.getDouble("finish_amount_") + dsBuff.getDouble("finish_amount_"));
    }
}
