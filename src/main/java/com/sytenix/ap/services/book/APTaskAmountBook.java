/*
 * Accumulates each supplier's payable movements per currency for the book month and rewrites that
 * month's AP rows in ARAPamount. The batch manager calls init, then ready, then enroll once per
 * data item, then reset, then save. enroll buffers APAmountData totals in dsBuff, keyed by
 * ObjCode_ plus Currency_. reset loads the month's book rows, zeroes them and sets opening
 * balances. It then adds the buffered totals and recomputes EndAmount_. save rounds EndAmount_ and
 * writes the rows unless the run is a preview.
 */
package com.sytenix.ap.services.book;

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

import site.diteng.common.admin.other.TBType;
import site.diteng.common.ap.services.book.data.APAmountData;

@LastModified(main = "王建国", name = "王建国", date = "2024-04-12")
public class APTaskAmountBook extends Handle implements IResetBook {

    /**
     * Source of the session, corp, book month, initial month, date range and preview flag used by
     * every step.
     */
    private BatchManager manage;
    // mysql记录缓冲
    private MysqlQuery dsBook;
    // 用于缓存所有数据
    private DataSet dsBuff;

    @Override
    public void init(BatchManager manage) {
        this.manage = manage;
        super.setSession(manage.getSession());
    }

    @Override
    public void ready() {
        dsBuff = new DataSet();
    }

    @Override
    public boolean enroll(IBookData dataItem, boolean virtual) {
        // Returning false leaves items of other types to the other books in the batch.
        if (!(dataItem instanceof APAmountData))
            return false;
        APAmountData data = (APAmountData) dataItem;
        // A repeated supplier/currency pair reuses its row, so amounts for the same pair add up
        // instead of creating duplicate rows.
        if (!dsBuff.locate("ObjCode_;Currency_", data.getObjCode(), data.getCurrency())) {
            dsBuff.append();
            dsBuff.setValue("ObjCode_", data.getObjCode());
            dsBuff.setValue("Currency_", data.getCurrency());
        }
        // Virtual items only raise InitAmount_ by their bill amount and leave every movement
        // column unchanged.
        if (!virtual) {
            write(dsBuff, data);
        } else {
            dsBuff.setValue("InitAmount_", dsBuff.getDouble("InitAmount_") + data.getBillAmount());
        }
        return true;
    }

    @Override
    public void reset() {
        // 清除当月数据
        dsBook = new MysqlQuery(this);
        // No row cap and batch saving, so the whole month is loaded and all edits are posted
        // together in save.
        dsBook.setMaximum(-1);
        dsBook.setBatchSave(true);
        dsBook.add("select * from %s", "ARAPamount");
        dsBook.add("where CorpNo_='%s'", getCorpNo());
        dsBook.add("and YM_='%s' and TB_='AP' ", manage.getBookMonth());
        dsBook.open();
        dsBook.first();
        // Every column of the month's existing rows is reset to zero first, so rerunning the book
        // does not add movements twice; rows that get no opening value and no buffered data stay
        // all zero.
        while (dsBook.fetch()) {
            dsBook.edit();
            dsBook.setValue("InitAmount_", 0);
            dsBook.setValue("AddAmount_", 0);// 进销data
            dsBook.setValue("BackAmount_", 0);// 采退
            dsBook.setValue("AddCrCpAmount_", 0);// 贷项通知单
            dsBook.setValue("BackCrCpAmount_", 0);// 退货折让
            dsBook.setValue("ActualAmount_", 0);// 付款单（实付）
            dsBook.setValue("EndAmount_", 0);
            dsBook.setValue("AdjAmount_", 0);// 调整单
            dsBook.setValue("TaxAmount_", 0);// 税额
            dsBook.setValue("BillAmount_", 0);// 合计data
            dsBook.setValue("IVAmount_", 0);// 已開票金额
        }
        // 取期初值
        MysqlQuery dsInit = new MysqlQuery(this);
        dsInit.setMaximum(-1);
        // In the initial month, opening balances come from the final records in ac_cp_init, joined
        // to supinfo to get each supplier's currency; in later months they come from the previous
        // month's EndAmount_.
        if (manage.getBookMonth().equals(manage.getInitMonth())) {
            dsInit.add("select ci.Code_ as ObjCode_,ci.Currency_,ai.amount_ as EndAmount_ from %s ai", "ac_cp_init");
            dsInit.add("inner join %s ci on ai.corp_no_=ci.CorpNo_ and ai.sup_code_=ci.Code_", "supinfo");
            dsInit.add("where ai.corp_no_='%s' and ai.ym_='%s' and ai.final_=1", getCorpNo(), manage.getBookMonth());
        } else {// 取上月末值
            // The previous month is one month before the period start, so a period starting in
            // March reads February's rows.
            String lastMonth = manage.getDateFrom()
                    .inc(Datetime.DateType.Month, -1)
                    .getYearMonth();
            dsInit.add("select ObjCode_,Currency_,EndAmount_ from %s ", "ARAPamount");
            dsInit.add("where CorpNo_='%s' and YM_='%s' and TB_='AP'", getCorpNo(), lastMonth);
        }
        dsInit.open();
        for (DataRow row : dsInit) {
            String objCode = row.getString("ObjCode_");
            String currency = row.getString("Currency_");
            // An existing pair is edited in place; a missing pair is appended with its full key so
            // save can insert it.
            if (dsBook.locate("ObjCode_;Currency_", objCode, currency)) {
                dsBook.edit();
            } else {
                dsBook.append();
                dsBook.setValue("CorpNo_", getCorpNo());
                dsBook.setValue("YM_", manage.getBookMonth());
                dsBook.setValue("ObjCode_", objCode);
                dsBook.setValue("Currency_", currency);
                dsBook.setValue("TB_", TBType.AP.name());
            }
            // 期初
            dsBook.setValue("InitAmount_", row.getDouble("EndAmount_"));
            // 期末值
            dsBook.setValue("EndAmount_", row.getDouble("EndAmount_"));
        }
        dsInit.clear();

        // 取本期值
        dsBook.first();
        // Merges buffered totals into the book rows after the opening balances are set, so
        // InitAmount_ here already holds last month's end.
        dsBuff.first();
        while (dsBuff.fetch()) {
            String objCode = dsBuff.getString("ObjCode_");
            String currency = dsBuff.getString("Currency_");

            // Adds the virtual amounts from the buffer on top of the carried opening balance.
            if (dsBook.locate("ObjCode_;Currency_", objCode, currency)) {
                dsBook.edit();
                dsBook.setValue("InitAmount_", dsBook.getDouble("InitAmount_") + dsBuff.getDouble("InitAmount_"));
            } else {
                dsBook.append();
                dsBook.setValue("CorpNo_", getCorpNo());
                dsBook.setValue("YM_", manage.getBookMonth());
                dsBook.setValue("ObjCode_", objCode);  // 设置objCode值
                dsBook.setValue("Currency_", currency);// 币别
                dsBook.setValue("TB_", TBType.AP.name());
                dsBook.setValue("InitAmount_", dsBuff.getDouble("InitAmount_"));

            }
            write(dsBook, dsBuff);
            // Example: opening 100, virtual bill 20 and real bill 30 give InitAmount_ 120,
            // BillAmount_ 30 and EndAmount_ 150.
            dsBook.setValue("EndAmount_", dsBook.getDouble("InitAmount_") + dsBook.getDouble("BillAmount_"));
        }
    }

    @Override
    public void save() {
        if (dsBook != null) {
            // The hook is registered before save, so every posted row has EndAmount_ passed
            // through Utils.roundTo with scale -2.
            dsBook.onBeforePost(ds -> ds.setValue("EndAmount_", Utils.roundTo(ds.getDouble("EndAmount_"), -2)));
            // In preview mode nothing is written, but the buffer is still cleared.
            if (!manage.isPreviewUpdate())
                dsBook.save();
            dsBook.clear();
        }
    }

    /**
     * Adds one item's amounts to the current buffer row; ActualAmount_ takes the item's diff
     * amount.
     */
    private void write(DataSet dsBuff, APAmountData data) {
        dsBuff.setValue("AddAmount_", dsBuff.getDouble("AddAmount_") + data.getAddAmount());
        dsBuff.setValue("BackAmount_", dsBuff.getDouble("BackAmount_") + data.getBackAmount());
        dsBuff.setValue("AddCrCpAmount_", dsBuff.getDouble("AddCrCpAmount_") + data.getAddCrCpAmount());
        dsBuff.setValue("BackCrCpAmount_", dsBuff.getDouble("BackCrCpAmount_") + data.getBackCrCpAmount());
        dsBuff.setValue("ActualAmount_", dsBuff.getDouble("ActualAmount_") + data.getDiffAmount());
        dsBuff.setValue("AdjAmount_", dsBuff.getDouble("AdjAmount_") + data.getAdjAmount());
        dsBuff.setValue("TaxAmount_", dsBuff.getDouble("TaxAmount_") + data.getTaxAmount());
        dsBuff.setValue("BillAmount_", dsBuff.getDouble("BillAmount_") + data.getBillAmount());
        dsBuff.setValue("IVAmount_", dsBuff.getDouble("IVAmount_") + data.getIvAmount());
    }

    /**
     * Adds the buffer row onto the current book row. Because reset zeroed these columns, the
     * result equals the buffered total.
     */
    private void write(MysqlQuery dsBook,  DataSet dsBuff) {
        dsBook.setValue("AddAmount_", dsBook.getDouble("AddAmount_") + dsBuff.getDouble("AddAmount_"));
        dsBook.setValue("BackAmount_", dsBook.getDouble("BackAmount_") + dsBuff.getDouble("BackAmount_"));
        dsBook.setValue("AddCrCpAmount_", dsBook.getDouble("AddCrCpAmount_") + dsBuff.getDouble("AddCrCpAmount_"));
        dsBook.setValue("BackCrCpAmount_", dsBook.getDouble("BackCrCpAmount_") + dsBuff.getDouble("BackCrCpAmount_"));
        dsBook.setValue("ActualAmount_", dsBook.getDouble("ActualAmount_") + dsBuff.getDouble("ActualAmount_"));
        dsBook.setValue("AdjAmount_", dsBook.getDouble("AdjAmount_") + dsBuff.getDouble("AdjAmount_"));
        dsBook.setValue("TaxAmount_", dsBook.getDouble("TaxAmount_") + dsBuff.getDouble("TaxAmount_"));
        dsBook.setValue("BillAmount_", dsBook.getDouble("BillAmount_") + dsBuff.getDouble("BillAmount_"));
        dsBook.setValue("IVAmount_", dsBook.getDouble("IVAmount_") + dsBuff.getDouble("IVAmount_"));
    }

}
