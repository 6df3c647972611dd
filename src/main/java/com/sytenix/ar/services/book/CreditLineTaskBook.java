/*
 * Recomputes each customer's ARAmount_ in cusinfo as the final ac_cr_init opening for the initial
 * month plus the CreditLineData amounts enrolled this run. init stores the manager, ready creates
 * the buffer, enroll adds amounts per customer code, reset merges them into the customer rows, and
 * save rounds and writes those rows. Both reset and save do nothing unless the book month is the
 * current calendar month.
 */
package com.sytenix.ar.services.book;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SyncDataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.IBookData;
import cn.cerc.mis.book.IResetBook;

import site.diteng.common.ar.services.book.data.CreditLineData;
import site.diteng.common.crm.other.CusNotFindException;

@LastModified(name = "张三", date = "2024-02-20")
public class CreditLineTaskBook extends Handle implements IResetBook {
    /**
     * Set by init; supplies the corp, the book and initial months and the preview flag.
     */
    private BatchManager manage;
    // reset
    private MysqlQuery dsBook;
    // ready
    private DataSet dsBuff;

    @Override
    public void init(BatchManager manage) {
        this.manage = manage;
        this.setSession(manage.getSession());
    }

    /**
     * The buffer is created only once, so a second call to ready keeps the amounts already
     * enrolled.
     */
    @Override
    public void ready() {
        if (dsBuff == null)
            dsBuff = new DataSet();
    }

    /**
     * Sums amounts per customer code; for example, enrolling 100 and -30 for one customer leaves
     * 70 in its buffer row.
     */
    @Override
    public boolean enroll(IBookData bookData, boolean virtual) {
        if (!(bookData instanceof CreditLineData)) {
            return false;
        }
        CreditLineData data = (CreditLineData) bookData;

        if (!dsBuff.locate("Code_", data.getCusCode())) {
            dsBuff.append().setValue("Code_", data.getCusCode());
        }
        dsBuff.setValue("Amount_", dsBuff.getDouble("Amount_") + data.getAmount());
        return true;
    }

    /**
     * Throws CusNotFindException when a buffered code has no customer row. Every customer row ends
     * with either zero, its opening amount, or its opening amount plus the buffered sum.
     */
    @Override
    public void reset() throws DataException {
        // 非当月作废账期自动化拨款
        if (!manage.getBookMonth().equals(new Datetime().getYearMonth())) {
            return;
        }

        // 期初
        MysqlQuery dsInit = new MysqlQuery(manage);
        // The opening amounts always come from the initial month, not the book month, so every run
        // starts again from that same base.
        dsInit.add("select cus_code_ as Code_,amount_ as Amount_ from %s", "ac_cr_init");
        dsInit.add("where corp_no_='%s' and ym_='%s' and final_=1", manage.getCorpNo(), manage.getInitMonth());
        dsInit.open();

        dsBook = new MysqlQuery(manage);
        dsBook.setMaximum(-1).setBatchSave(true);
        dsBook.add("select * from %s", "cusinfo");
        dsBook.add("where CorpNo_='%s'", manage.getCorpNo());
        dsBook.open();

        // 期初
        SyncDataSet sync = new SyncDataSet(dsBook, dsInit, "Code_");
        // Customers with no opening row are set to 0, and matched ones take the opening amount.
        // The lambda reads dsBook and dsInit directly, so it relies on the sync leaving both on
        // the matched rows.
        sync.execute((src, tar) -> {
            if (tar == null) {
                dsBook.edit();
                dsBook.setValue("ARAmount_", 0);
            } else if (src != null) {
                dsBook.edit();
                dsBook.setValue("ARAmount_", dsInit.getDouble("Amount_"));
            }
        });

        // Adds each buffered sum to the amount just set; for example, opening 500 plus a buffered
        // 70 gives 570.
        sync = new SyncDataSet(dsBook, dsBuff, "Code_");
        sync.execute((src, tar) -> {
            if (tar != null) {
                if (src == null) {
                    throw new CusNotFindException(tar.getString("Code_"));
                }
                dsBook.edit();
                dsBook.setValue("ARAmount_", dsBook.getDouble("ARAmount_") + dsBuff.getDouble("Amount_"));
            }
        });
    }

    @Override
    public void save() {
        // 非当月作废账期自动化拨款
        if (!manage.getBookMonth().equals(new Datetime().getYearMonth())) {
            return;
        }

        if (dsBook == null)
            return;
        // ARAmount_ is rounded with Utils.roundTo(value, -2) before each row is posted.
        dsBook.onBeforePost(ds -> ds.setValue("ARAmount_", Utils.roundTo(ds.getDouble("ARAmount_"), -2)));
        if (!manage.isPreviewUpdate()) {
            dsBook.save();
        }
        dsBook.clear();
    }
}
