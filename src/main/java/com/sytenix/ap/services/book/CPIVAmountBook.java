/*
 * Keeps a monthly invoice balance per supplier in t_invoice_month_amount, stored under the CP bill
 * type. enroll buffers CPIVAmountData totals in dsBuff, keyed by obj_code_. update loads the
 * month's rows for the buffered suppliers and matches them to the buffer by obj_code_. New
 * suppliers open with last month's end balance. Each supplier's end balance becomes opening plus
 * added minus finished. save writes the rows unless the run is a preview. The calls run as init,
 * ready, enroll, update, then save.
 */
package com.sytenix.ap.services.book;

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

import java.util.List;
import java.util.stream.Collectors;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;

@LastModified(name = "陈明", date = "2023-11-02")
public class CPIVAmountBook extends Handle implements UpdateBook {

    private BatchManager manage;
    /**
     * One row per supplier code; enroll fills it and update reads it.
     */
    private DataSet dsBuff;
    // mysql记录缓冲
    private MysqlQuery dsBook;

    @Override
    public void init(BatchManager manage) {
        this.manage = manage;
        super.setSession(manage.getSession());
    }

    @Override
    public boolean isKnowMonth() {
        return true;
    }

    @Override
    public void ready() throws DataException {
        dsBuff = new DataSet();
        if (!manage.isBatchMode())
            return;
    }

    @Override
    public boolean enroll(IBookData bookData, boolean virtual) throws DataException {
        if (!(bookData instanceof CPIVAmountData)) {
            return false;
        }
        CPIVAmountData data = (CPIVAmountData) bookData;
        // A repeated supplier code reuses its buffer row.
        if (!dsBuff.locate("obj_code_", data.getObjCode())) {
            dsBuff.append();
            dsBuff.setValue("obj_code_", data.getObjCode());
        }
        if (!virtual)
            write(dsBuff, data);
        else {
            // 虚拟模式只统计增量部份，累计到期初值
            dsBuff.setValue("init_amount_", Utils.roundTo(dsBuff.getDouble("init_amount_") + data.getAddAmount() - data.getFinishAmount(), -4));
        }
        return true;
    }

    @Override
    public void update() throws DataException {
        // With nothing buffered, dsBook stays null and save does nothing.
        if (dsBuff.size() == 0)
            return;

        // The supplier codes limit both queries to the suppliers seen in this run.
        List<String> objCodes = dsBuff.records().stream().map(m -> m.getString("obj_code_")).distinct().collect(Collectors.toList());
        if (Utils.isEmpty(objCodes))
            return;
        // 取当月数据
        dsBook = new MysqlQuery(manage);
        dsBook.setMaximum(-1);
        dsBook.setBatchSave(true);
        dsBook.add("select * from %s", "t_invoice_month_amount");
        SqlWhere where = dsBook.addWhere();
        where.eq("corp_no_", manage.getCorpNo());
        where.eq("ym_", manage.getBookMonth());
        where.eq("tb_", TBType.CP.name());
        where.in("obj_code_", objCodes);
        where.build();
        dsBook.open();
        //取上月
        String yearMonth = manage.getDateFrom().inc(Datetime.DateType.Month, -1).getYearMonth();
        // 拿上月期末值作为本期期初值
        MysqlQuery dsInit = new MysqlQuery(manage);
        dsInit.setMaximum(-1);
        dsInit.add("select obj_code_,end_amount_ from %s ", "t_invoice_month_amount");
        SqlWhere where2 = dsInit.addWhere();
        where2.eq("corp_no_", manage.getCorpNo());
        where2.eq("ym_", yearMonth);
        where2.eq("tb_", TBType.CP.name());
        where2.in("obj_code_", objCodes);
        where2.build();
        // 当月缺少对象记录时，才需要取上月期末值
        dsBuff.first();
        // The previous month's query runs only if at least one buffered supplier has no row this
        // month, because only new rows need an opening balance.
        while (dsBuff.fetch()) {
            if (!dsBook.locate("obj_code_", dsBuff.getString("obj_code_"))) {
                dsInit.open();
                break;
            }
        }

        // Matches book rows to buffer rows by obj_code_; src is the book side and tar the buffer
        // side.
        SyncDataSet sync = new SyncDataSet(dsBook, dsBuff, "obj_code_");
        sync.execute((src, tar) -> {
            // Every book row was loaded for a buffered code, so a book row without a buffer match
            // is reported as an error.
            if (tar == null)
                throw new WorkingException(Lang.as("不应该存在现象"));
            // src is null only for codes missing from dsBook, which is exactly what triggered
            // dsInit.open above.
            if (src == null) {
                dsBook.append();
                dsBook.setValue("corp_no_", manage.getCorpNo());
                dsBook.setValue("ym_", manage.getBookMonth());
                dsBook.setValue("obj_code_", dsBuff.getString("obj_code_"));
                dsBook.setValue("tb_", TBType.CP.name());
                if (dsInit.locate("obj_code_", dsBuff.getString("obj_code_"))) {
                    // 期初额=上月份期末额
                    dsBook.setValue("init_amount_", dsInit.getDouble("end_amount_"));
                } else {
                    // 期初额=0
                    dsBook.setValue("init_amount_", 0);
                }
            } else {
                // An existing row keeps its stored opening balance and adds the buffer's virtual
                // increment.
                dsBook.edit();
                dsBook.setValue("init_amount_", Utils.roundTo(dsBook.getDouble("init_amount_") + dsBuff.getDouble("init_amount_"), -4));
            }
            write(dsBook, dsBuff);
            // Example: last month ended at 500, with 200 added and 50 finished, so the new row's
            // end amount is 650.
            dsBook.setValue("end_amount_", Utils.roundTo(dsBook.getDouble("init_amount_") + dsBook.getDouble("add_amount_") - dsBook.getDouble("finish_amount_"), -4));
        });
    }

    @Override
    public void save() throws DataException {
        if (dsBook != null) {
            // In preview mode nothing is written, but the loaded rows are cleared.
            if (!manage.isPreviewUpdate())
                dsBook.save();
            dsBook.clear();
        }
    }

    private void write(DataSet dsBuff, CPIVAmountData data) {
        dsBuff.setValue("add_amount_", dsBuff.getDouble("add_amount_") + data.getAddAmount());
        dsBuff.setValue("finish_amount_", dsBuff.getDouble("finish_amount_") + data.getFinishAmount());
    }

    private void write(MysqlQuery dsBook, DataSet dsBuff) {
        dsBook.setValue("add_amount_", dsBook.getDouble("add_amount_") + dsBuff.getDouble("add_amount_"));
        dsBook.setValue("finish_amount_", dsBook.getDouble("finish_amount_") + dsBuff.getDouble("finish_amount_"));
    }


}
