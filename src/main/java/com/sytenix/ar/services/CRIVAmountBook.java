/*
 * Keeps the monthly CR balance per obj_code_ in t_invoice_month_amount by adding this batch's
 * movements to what is already stored. enroll collects CRIVAmountData into the in-memory buffer
 * dsBuff, update loads the matching book rows for the book month and merges the buffer into them,
 * and save writes them. ready must run before enroll because it creates the buffer, and update
 * must run before save because it creates dsBook. Rows created for a code that is new to the month
 * open with the previous month's end_amount_.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.SyncDataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.IBookData;
import cn.cerc.mis.book.UpdateBook;

import com.sytenix.ar.services.book.CRIVAmountData;

import java.util.List;
import java.util.stream.Collectors;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;

@LastModified(name = "赵强", date = "2023-11-03")
public class CRIVAmountBook extends Handle implements UpdateBook {
    private BatchManager manage;
    private DataSet dsBuff;
    private MysqlQuery dsBook;

    @Override
    public void init(BatchManager manage) {
        this.manage = manage;
        this.setSession(manage.getSession());
    }

    @Override
    public boolean isKnowMonth() {
        return true;
    }

    @Override
    public void ready() throws DataException {
        dsBuff = new DataSet();
        if (!manage.isBatchMode()) {
            return;
        }
    }

    /**
     * Any other kind of book data gets false, leaving it to other books, while all movements of
     * one obj_code_ build up on a single buffer row.
     */
    @Override
    public boolean enroll(IBookData bookData, boolean virtual) throws DataException {
        if (!(bookData instanceof CRIVAmountData)) {
            return false;
        }
        var data = (CRIVAmountData) bookData;

        if (!dsBuff.locate("obj_code_", data.getObjCode())) {
            dsBuff.append();
            dsBuff.setValue("obj_code_", data.getObjCode());
        }

        if (!virtual) {
            write(dsBuff, data);
        } else {
            dsBuff.setValue("init_amount_", Utils.roundTo(dsBuff.getDouble("init_amount_") + data.getAddAmount() - data.getFinishAmount(), -4));
        }
        return true;
    }

    @Override
    public void update() throws DataException {
        // With nothing enrolled the method returns before the book is read, so nothing is merged.
        if (dsBuff.size() == 0) {
            return;
        }

        List<String> objCodes = dsBuff.records().stream().map(m -> m.getString("obj_code_"))
                .distinct().collect(Collectors.toList());
        if (Utils.isEmpty(objCodes)) {
            return;
        }

        dsBook = new MysqlQuery(manage);
        dsBook.setMaximum(-1);
        dsBook.setBatchSave(true);
        dsBook.add("select * from %s", "t_invoice_month_amount");
        SqlWhere where = dsBook.addWhere();
        where.eq("corp_no_", manage.getCorpNo());
        where.eq("tb_", TBType.CR.name());
        where.eq("ym_", manage.getBookMonth());
        where.in("obj_code_", objCodes);
        where.build();
        dsBook.open();

        // Opening balances for new rows come from the month before the one holding dateFrom.
        String yearMonth = manage.getDateFrom().inc(Datetime.DateType.Month, -1).getYearMonth();
        MysqlQuery dsInit = new MysqlQuery(manage);
        dsInit.setMaximum(-1);
        dsInit.add("select obj_code_,end_amount_ from %s ", "t_invoice_month_amount");
        SqlWhere where2 = dsInit.addWhere();
        where2.eq("corp_no_", manage.getCorpNo());
        where2.eq("tb_", TBType.CR.name());
        where2.eq("ym_", yearMonth);
        where2.in("obj_code_", objCodes);
        where2.build();

        // The previous month is queried only if some buffered code has no book row yet, because
        // only such rows read dsInit.
        dsBuff.first();
        while (dsBuff.fetch()) {
            if (!dsBook.locate("obj_code_", dsBuff.getString("obj_code_"))) {
                dsInit.open();
                break;
            }
        }

        var sync = new SyncDataSet(dsBook, dsBuff, "obj_code_");
        // src is the stored book row and tar the buffer row for one obj_code_. Because the book
        // was read for the buffer's codes only, a missing buffer row is treated as an error.
        sync.execute((src, tar) -> {
            if (tar == null) {
                throw new WorkingException(Lang.as("不应该存在现象"));
            }
            if (src == null) {
                dsBook.append();
                dsBook.setValue("corp_no_", manage.getCorpNo());
                dsBook.setValue("ym_", manage.getBookMonth());
                dsBook.setValue("obj_code_", dsBuff.getString("obj_code_"));
                dsBook.setValue("tb_", TBType.CR.name());
                if (dsInit.locate("obj_code_", dsBuff.getString("obj_code_"))) {
                    dsBook.setValue("init_amount_", dsInit.getDouble("end_amount_"));
                } else {
                    dsBook.setValue("init_amount_", 0);
                }
            } else {
                // An existing row keeps its stored amounts and gains the buffer's virtual opening
                // amount, and write then adds the buffer's add and finish totals.
                dsBook.edit();
                dsBook.setValue("init_amount_", Utils.roundTo(dsBook.getDouble("init_amount_") + dsBuff.getDouble("init_amount_"), -4));
            }
            write(dsBook, dsBuff);
            // The end balance is init + add - finish rounded to four decimals; for example, 50 +
            // 70 - 20 gives 100.
            dsBook.setValue("end_amount_", Utils.roundTo(dsBook.getDouble("init_amount_") + dsBook.getDouble("add_amount_") -
                    dsBook.getDouble("finish_amount_"), -4));
        });
    }

    @Override
    public void save() throws DataException {
        if (dsBook != null) {
            // In preview the result is computed but not stored, and the rows are cleared either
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
