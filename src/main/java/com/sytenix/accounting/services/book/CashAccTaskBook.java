/*
 * Builds monthly balances per pair of cash code and account code, and writes them to
 * ac_accounting_cash_amount. `init` binds the batch manager and session, `ready` creates an empty
 * buffer and an account cache, and each `enroll` call adds one entry's signed amount to the buffer
 * row for its cash/account pair. `reset` then loads the current month's stored rows, sets their
 * opening and closing amounts from the previous month's closing amounts, and merges in the buffer.
 * `save` writes the merged rows unless the run is a preview. `ready` must run before `enroll` and
 * `reset`, since both use the buffer and the account cache it creates.
 */
package com.sytenix.accounting.services.book;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.IBookData;
import cn.cerc.mis.book.IResetBook;

import site.diteng.common.accounting.services.book.data.CashAccData;
import site.diteng.common.admin.other.exception.WorkingException;

public class CashAccTaskBook extends Handle implements IResetBook {
    private BatchManager manage;
    /**
     * In-memory totals, one row per cash_code_ and acc_code_ pair, holding init_amount_,
     * dr_amount_ and cr_amount_; it is recreated on every `ready`.
     */
    private DataSet dsBuff;
    /**
     * Cache of AccType2 rows giving each account's parent code (PCode_), its balance-side flag
     * (DrCr_) and Type_; later code reads the row it was last positioned on.
     */
    private MysqlQuery dsList;
    /**
     * Rows of ac_accounting_cash_amount for the book month; built by `reset` and written by
     * `save`.
     */
    private MysqlQuery dsBook;

    @Override
    public void init(BatchManager manage) {
        this.manage = manage;
        this.setSession(manage.getSession());
    }

    @Override
    public void ready() {
        // 初始化临时表
        dsBuff = new DataSet();

        // The cache is built only once per instance, so later `ready` calls keep the accounts
        // already loaded. In batch mode it holds every account of the company up front; otherwise
        // it starts empty and `enroll` fills it one account at a time.
        if (dsList == null) {
            dsList = new MysqlQuery(this);
            if (manage.isBatchMode()) {
                dsList.add("select PCode_,Code_ as AccCode_,DrCr_,Type_ from %s ", "AccType2");
                dsList.add("where CorpNo_='%s' ", this.getCorpNo());
                dsList.open();
            }
        }
    }

    @Override
    public boolean enroll(IBookData bookData, boolean virtual) throws WorkingException {
        // Other data types are declined with false, and no state changes.
        if (!(bookData instanceof CashAccData data)) {
            return false;
        }

        if (manage.isBatchMode()) {
            if (!dsList.locate("AccCode_", data.getAccCode())) {
                throw new WorkingException(String.format("accCode not find: %s", data.getAccCode()));
            }
        } else {
            StringBuffer sql = new StringBuffer();
            sql.append(String.format("select PCode_,Code_ as AccCode_,DrCr_,Type_ from %s ", "AccType2"));
            sql.append(String.format("where CorpNo_='%s' ", this.getCorpNo()));
            sql.append(String.format("and Code_='%s'", escapeSqlText(data.getAccCode())));
            // Outside batch mode the cache is checked first and only a missing account is queried.
            // A code that is absent from the database fails here, so an unknown account never
            // reaches the buffer.
            if (!dsList.locate("AccCode_", data.getAccCode())) {
                if (dsList.attach(sql.toString()) == 0)
                    throw new WorkingException(String.format("accCode not find: %s", data.getAccCode()));
            }
        }

        // Repeated entries for the same cash/account pair add into one buffer row rather than
        // creating another.
        if (!dsBuff.locate("cash_code_;acc_code_", data.getCashCode(), data.getAccCode())) {
            dsBuff.append();
            dsBuff.setValue("acc_code_", data.getAccCode()); //科目代码
            dsBuff.setValue("cash_code_", data.getCashCode()); //现流代码
        }

        if (!virtual) {
            // The sign depends on whether the entry's side matches the account's DrCr_ flag. For
            // example, 100.456 on the matching side becomes 100.46; on the opposite side it
            // becomes -100.46.
            double amount = dsList.getBoolean("DrCr_") == data.getDrcr() ?
                    Double.parseDouble(Utils.formatFloat("0.##", data.getAmount())) :
                    Double.parseDouble(Utils.formatFloat("0.##", 0 - data.getAmount()));

            // Every posted amount lands in one column chosen by the account's flag: dr_amount_
            // when DrCr_ is false and cr_amount_ when it is true. Opposite-side entries arrive
            // already negated, so they reduce that column.
            if (!dsList.getBoolean("DrCr_")) {
                dsBuff.setValue("dr_amount_", Utils.formatFloat("0.##", dsBuff.getDouble("dr_amount_") + amount));
            } else {
                dsBuff.setValue("cr_amount_", Utils.formatFloat("0.##", dsBuff.getDouble("cr_amount_") + amount));
            }
        } else {
            // Virtual entries add to the opening amount instead, are not rounded before adding,
            // and the sum is rounded afterwards.
            double amount = dsList.getBoolean("DrCr_") == data.getDrcr() ? data.getAmount() : 0 - data.getAmount();
            dsBuff.setValue("init_amount_", Utils.formatFloat("0.##", dsBuff.getDouble("init_amount_") + amount));
        }

        return true;
    }

    @Override
    public void reset() throws DataException {
        this.dsBook = new MysqlQuery(this);
        dsBook.setMaximum(-1);
        dsBook.setBatchSave(true);
        dsBook.add("select * from %s", "ac_accounting_cash_amount");
        dsBook.add("where corp_no_='%s' ", manage.getCorpNo());
        dsBook.add("and ym_=%s ", manage.getBookMonth());
        dsBook.open();

        // Every stored row for the month is zeroed first, so a rerun starts again from zero
        // instead of adding to earlier totals.
        dsBook.first();
        while (dsBook.fetch()) {
            dsBook.edit();
            dsBook.setValue("init_amount_", 0);
            dsBook.setValue("dr_amount_", 0);
            dsBook.setValue("cr_amount_", 0);
            dsBook.setValue("end_amount_", 0);
        }

        //获取初始化数据
        MysqlQuery dsTmp = new MysqlQuery(manage);
        dsTmp.setMaximum(-1);
        dsTmp.add("select code_ as cash_code_,parent_code_,acc_code_,end_amount_ from %s ", "ac_accounting_cash_amount");
        dsTmp.add("where corp_no_='%s'", manage.getCorpNo());
        // The opening amounts come from the closing amounts of the month before the manager's
        // start date.
        dsTmp.add("and ym_=%s ", manage.getDateFrom().inc(Datetime.DateType.Month, -1).getYearMonth());
        dsTmp.open();

        // 初始化
        dsTmp.first();
        while (dsTmp.fetch()) {
            if (dsBook.locate("code_;acc_code_", dsTmp.getString("cash_code_"),
                    dsTmp.getString("acc_code_"))) {
                dsBook.edit();
                dsBook.setValue("init_amount_", dsTmp.getDouble("end_amount_"));
                dsBook.setValue("end_amount_", dsTmp.getDouble("end_amount_"));
            } else {
                dsBook.append();
                dsBook.setValue("corp_no_", manage.getCorpNo());
                dsBook.setValue("ym_", manage.getBookMonth());
                dsBook.setValue("code_", dsTmp.getString("cash_code_"));
                dsBook.setValue("parent_code_", dsTmp.getString("parent_code_"));
                dsBook.setValue("acc_code_", dsTmp.getString("acc_code_"));
                dsBook.setValue("init_amount_", dsTmp.getDouble("end_amount_"));
                dsBook.setValue("dr_amount_", 0);
                dsBook.setValue("cr_amount_", 0);
                dsBook.setValue("end_amount_", dsTmp.getDouble("end_amount_"));
                dsBook.setValue("update_user_", manage.getUserCode());
                dsBook.setValue("update_time_", new Datetime());
                dsBook.setValue("update_key_", Utils.newGuid());
            }
            dsBook.post();
        }

        dsBuff.first();
        while (dsBuff.fetch()) {
            // Locating the account also moves the cache onto that account's row, which supplies
            // PCode_, AccCode_ and DrCr_ for the new row and for the balance rule below.
            if (!dsList.locate("AccCode_", dsBuff.getString("acc_code_"))) {
                throw new WorkingException(String.format("accCode not find: %s", dsBuff.getString("acc_code_")));
            }

            if (dsBook.locate("code_;acc_code_", dsBuff.getString("cash_code_"), dsBuff.getString("acc_code_"))) {
                dsBook.edit();
            } else {
                dsBook.append();
                dsBook.setValue("corp_no_", manage.getCorpNo());
                dsBook.setValue("ym_", manage.getBookMonth());
                dsBook.setValue("code_", dsBuff.getString("cash_code_"));
                dsBook.setValue("parent_code_", dsList.getString("PCode_"));
                dsBook.setValue("acc_code_", dsList.getString("AccCode_"));
                dsBook.setValue("init_amount_", 0);
                dsBook.setValue("update_user_", manage.getUserCode());
                dsBook.setValue("update_time_", new Datetime());
                dsBook.setValue("update_key_", Utils.newGuid());
            }

            dsBook.setValue("init_amount_", dsBook.getDouble("init_amount_") + dsBuff.getDouble("init_amount_"));
            dsBook.setValue("dr_amount_", dsBook.getDouble("dr_amount_") + dsBuff.getDouble("dr_amount_"));
            dsBook.setValue("cr_amount_", dsBook.getDouble("cr_amount_") + dsBuff.getDouble("cr_amount_"));

            // The closing amount is the opening amount moved by the period totals, according to
            // the account's flag. With DrCr_ false, an opening of 200, dr 50 and cr 30 gives 220;
            // with DrCr_ true, the same figures give 180.
            if (!dsList.getBoolean("DrCr_")) {
                dsBook.setValue("end_amount_", Utils.formatFloat("0.##", dsBook.getDouble("init_amount_") + dsBook.getDouble("dr_amount_") - dsBook.getDouble("cr_amount_")));
            } else {
                dsBook.setValue("end_amount_", Utils.formatFloat("0.##", dsBook.getDouble("init_amount_") - dsBook.getDouble("dr_amount_") + dsBook.getDouble("cr_amount_")));
            }

            dsBook.post();
        }
    }

    @Override
    public void save() {
        if (dsBook != null) {
            // In preview mode nothing is written, but the rows are still cleared.
            if (!manage.isPreviewUpdate())
                dsBook.save();

            dsBook.clear();
        }
    }

    /**
     * Doubles backslashes and single quotes before the value is placed inside a quoted SQL
     * literal, so O'Neil becomes O''Neil.
     */
    private static String escapeSqlText(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
