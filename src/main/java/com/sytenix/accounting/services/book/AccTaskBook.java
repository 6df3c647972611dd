/*
 * Rebuilds the monthly per-account balances kept in AC_Amount2 from account book entries. The code
 * needs init before ready, ready before enroll, and reset before save has anything to write.
 * enroll totals each AccData per account code in dsBuff. reset reloads the month's stored rows,
 * zeroes them and seeds opening balances from the initial balance table or the previous month's
 * ending balances; it then applies dsBuff and recomputes each ending balance. dsList caches
 * account records, loaded whole in batch mode, otherwise attached one by one when first needed.
 */
package com.sytenix.accounting.services.book;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.IBookData;
import cn.cerc.mis.book.IResetBook;
import cn.cerc.mis.tools.DataUpdateException;

import site.diteng.common.accounting.config.TAccType;
import site.diteng.common.accounting.services.book.data.AccData;
import site.diteng.common.admin.other.exception.WorkingException;

public class AccTaskBook extends Handle implements IResetBook {
    private BatchManager manage;
    /**
     * Per-account totals for one run, keyed by AccCode_: InitAmount_ from virtual entries, and
     * DrAmount_, CrAmount_ and ProfitAmount_ from real ones.
     */
    private DataSet dsBuff;
    /**
     * Account records with PCode_, AccCode_, DrCr_ and Type_. enroll and reset read whichever row
     * the last locate left current, so each lookup must come before the reads of its fields.
     */
    private MysqlQuery dsList;
    /**
     * The month's AC_Amount2 rows being rebuilt; it stays null until reset runs, which save
     * checks.
     */
    private MysqlQuery dsBook;

    @Override
    public void init(BatchManager manage) {
        this.manage = manage;
        this.setSession(manage.getSession());
    }

    @Override
    public void ready() {
        // The buffer starts empty on every ready, but dsList is created once and kept, so accounts
        // attached earlier stay cached.
        this.dsBuff = new DataSet();
        if (this.dsList == null) {
            this.dsList = new MysqlQuery(this);
            // 如果是整理全部，则一次性查询全部科目
            if (manage.isBatchMode()) {
                // Batch mode loads every account of the company up front. Outside it, dsList
                // starts as an empty query that is never opened here and that attach fills.
                dsList.add("select PCode_,Code_ as AccCode_,DrCr_,Type_ from %s ", "AccType2");
                dsList.add("where CorpNo_='%s' ", getCorpNo());
                dsList.open();
            }
        }
    }

    @Override
    public boolean enroll(IBookData dataItem, boolean virtual) throws WorkingException {
        // Entries that are not AccData are declined by returning false.
        if (!(dataItem instanceof AccData))
            return false;
        AccData data = (AccData) dataItem;

        // 检查科目编号是否存
        // 如果是整理全部，则科目一定存在，并且科目资料已经提前查询过，无须再查询一次了
        if (manage.isBatchMode()) {
            // In batch mode an account missing from the preloaded list is an error, not a reason
            // to query again.
            if (!dsList.locate("AccCode_", data.getAccCode()))
                throw new WorkingException(String.format("accCode not find: %s", data.getAccCode()));
        } else {
            // 如果是整理部分，当前科目不一定存在科目资料，所以还是要再查询一次DataSet，即里面结果包含当前科目即可
            StringBuffer sql = new StringBuffer();
            sql.append(String.format("select PCode_,Code_ as AccCode_,DrCr_,Type_ from %s ", "AccType2"));
            sql.append(String.format("where CorpNo_='%s' ", getCorpNo()));
            sql.append(String.format("and Code_='%s'", data.getAccCode()));
            // The single-account query runs only on a cache miss, and attaching no row means the
            // account does not exist.
            if (!dsList.locate("AccCode_", data.getAccCode()))
                if (dsList.attach(sql.toString()) == 0)
                    throw new WorkingException(String.format("accCode not find: %s", data.getAccCode()));
        }
        // Finds or creates the buffer row for the account, leaving dsBuff on it for the updates
        // below.
        if (!dsBuff.locate("AccCode_", data.getAccCode())) {
            dsBuff.append();
            dsBuff.setValue("AccCode_", data.getAccCode());
        }
        // Virtual entries touch only InitAmount_, and real ones only the movement and profit
        // columns.
        if (virtual) {
            // 虚拟数据按科目方向累计到期初金额
            double amount = dsList.getBoolean("DrCr_") == data.getDrcr() ? data.getAmount() : -data.getAmount();
            dsBuff.setValue("InitAmount_", Utils.formatFloat("0.##", dsBuff.getDouble("InitAmount_") + amount));
        } else {
            // 处理借贷方向与科目方向是否不同
            double amount = dsList.getBoolean("DrCr_") == data.getDrcr() ? Double.parseDouble(Utils.formatFloat("0.##", data.getAmount())) : Double.parseDouble(Utils.formatFloat("0.##", -data.getAmount()));
            // 按科目借贷方向累计借方、贷方金额
            if (!dsList.getBoolean("DrCr_")) {
                // 非"损益结转凭证"的损益科目，累计损益金额
                if (data.getAccType() != TAccType.损益结转凭证.ordinal()) {
                    // Profit accounts add the signed amount, so entries against the account's side
                    // reduce the total.
                    if (dsList.getInt("Type_") == 5)//利益科目
                        dsBuff.setValue("ProfitAmount_", Utils.formatFloat("0.##", dsBuff.getDouble("ProfitAmount_") + amount));
                }
                // Whatever the account's side, an entry with DrCr false is added to DrAmount_ and
                // one with DrCr true to CrAmount_, both as positive sums. For example, on an
                // account with DrCr_ false, a true entry of 50 gives amount -50, so CrAmount_
                // rises by 50.
                if (dsList.getBoolean("DrCr_") == data.getDrcr())
                    dsBuff.setValue("DrAmount_", Utils.formatFloat("0.##", dsBuff.getDouble("DrAmount_") + amount));
                else
                    dsBuff.setValue("CrAmount_", Utils.formatFloat("0.##", dsBuff.getDouble("CrAmount_") - amount));
            } else {
                // 非"损益结转凭证"的损益科目，累计损益金额
                if (data.getAccType() != TAccType.损益结转凭证.ordinal()) {
                    // Same profit rule as for accounts on the other side.
                    if (dsList.getInt("Type_") == 5) //利益科目
                        dsBuff.setValue("ProfitAmount_", Utils.formatFloat("0.##", dsBuff.getDouble("ProfitAmount_") + amount));
                }
                // On an account with DrCr_ true, a false entry of 80 gives amount -80, so
                // DrAmount_ rises by 80.
                if (dsList.getBoolean("DrCr_") == data.getDrcr())
                    dsBuff.setValue("CrAmount_", Utils.formatFloat("0.##", dsBuff.getDouble("CrAmount_") + amount));
                else
                    dsBuff.setValue("DrAmount_", Utils.formatFloat("0.##", dsBuff.getDouble("DrAmount_") - amount));
            }

        }
        return true;
    }

    @Override
    public void reset() throws DataUpdateException, WorkingException {
        // 导出资料与原始资料
        this.dsBook = new MysqlQuery(this);
        dsBook.setMaximum(-1);
        dsBook.setBatchSave(true);
        // Loads every stored row of the company for the book month; these rows are reused rather
        // than deleted.
        dsBook.add("select * from %s", "AC_Amount2");
        dsBook.add("where CorpNo_='%s' ", manage.getCorpNo());
        dsBook.add("and YM_=%s ", manage.getBookMonth());
        dsBook.open();
        // 清空总账资料集的金额栏位（重整传票）
        dsBook.first();
        // Zeroes every amount first, so rerunning a month never adds onto earlier results.
        // Accounts that receive nothing below stay at zero.
        while (dsBook.fetch()) {
            dsBook.edit();
            dsBook.setValue("InitAmount_", 0);
            dsBook.setValue("DrAmount_", 0);
            dsBook.setValue("CrAmount_", 0);
            dsBook.setValue("ProfitAmount_", 0);
            dsBook.setValue("EndAmount_", 0);
        }
        // 初始化上期期末结余
        DataSet dsInit2 = new DataSet();
        // 期初结余不取前一月的期末，直接取期初资料
        if (manage.getBookMonth().equals(manage.getInitMonth())) {
            // In the initial month, opening balances come from posted, non-zero rows of the
            // initial balance table and are rolled up into each ancestor code.
            MysqlQuery dsTmp = new MysqlQuery(manage);
            dsTmp.setMaximum(-1);
            dsTmp.add("select AccCode_,Amount_,DrCr_ from %s ", "ac_general_init");
            dsTmp.add("where CorpNo_='%s'", manage.getCorpNo());
            dsTmp.add("and YM_=%s and Final_=1", manage.getBookMonth());
            dsTmp.add("and Amount_<>0");
            dsTmp.open();
            while (dsTmp.fetch()) {
                String accCode = dsTmp.getString("AccCode_");
                // An empty account code stops the whole reset.
                if ("".equals(accCode))
                    throw new WorkingException("acInit accCode is null");
                // Every ancestor code must exist as an account, or this throws. Outside batch mode
                // codes not yet in dsList are attached here.
                do {
                    if (!locateAccount(accCode))
                        throw new WorkingException(String.format("accCode not find: %s", accCode));
                    // dsInit2 keeps one row per code, so several initial rows under one parent add
                    // up in the parent's row. ParentCode_ comes from the account record just
                    // located.
                    if (!dsInit2.locate("AccCode_", accCode)) {
                        dsInit2.append();
                        dsInit2.setValue("ParentCode_", dsList.getString("PCode_"));
                        dsInit2.setValue("AccCode_", accCode);
                    }
                    double amount = 0;
                    // The amount is positive when the initial row's side matches the account's
                    // side and negative otherwise. For example, 200 with DrCr true on an account
                    // whose DrCr_ is false gives -200.
                    if (dsList.getBoolean("DrCr_"))
                        amount = dsTmp.getBoolean("DrCr_") ? dsTmp.getDouble("Amount_") : -dsTmp.getDouble("Amount_");
                    else
                        amount = dsTmp.getBoolean("DrCr_") ? -dsTmp.getDouble("Amount_") : dsTmp.getDouble("Amount_");
                    dsInit2.setValue("EndAmount_", Utils.formatFloat("0.##", dsInit2.getDouble("EndAmount_") + amount));
                    // 最后更新上层科目
                    accCode = accCode.substring(0, accCode.length() - 4);
                } while (accCode.length() >= 4);
            }
        } else {
            // 1.得到上期期末余额
            MysqlQuery dsTmp = new MysqlQuery(manage);
            dsTmp.setMaximum(-1);
            dsTmp.add("select ParentCode_,AccCode_,EndAmount_ from %s ", "AC_Amount2");
            dsTmp.add("where CorpNo_='%s'", manage.getCorpNo());
            // Other months start from the previous month's ending balances, found by stepping
            // DateFrom back one month.
            dsTmp.add("and YM_=%s ", manage.getDateFrom().inc(Datetime.DateType.Month, -1).getYearMonth());
            dsTmp.open();
            // The query replaces dsInit2 because it already has the ParentCode_, AccCode_ and
            // EndAmount_ columns that the next loop reads.
            dsInit2 = dsTmp;
        }
        // 反映期初数量（金额）
        dsInit2.first();
        // Each opening balance becomes both InitAmount_ and EndAmount_, so an account with no
        // movement ends where it began. Missing rows are appended with zero movements.
        while (dsInit2.fetch()) {
            if (dsBook.locate("AccCode_", dsInit2.getString("AccCode_"))) {
                dsBook.edit();
                dsBook.setValue("InitAmount_", dsInit2.getDouble("EndAmount_"));
                dsBook.setValue("EndAmount_", dsInit2.getDouble("EndAmount_"));
            } else {
                dsBook.append();
                dsBook.setValue("CorpNo_", manage.getCorpNo());
                dsBook.setValue("YM_", manage.getBookMonth());
                dsBook.setValue("ParentCode_", dsInit2.getString("ParentCode_"));
                dsBook.setValue("AccCode_", dsInit2.getString("AccCode_"));
                dsBook.setValue("InitAmount_", dsInit2.getDouble("EndAmount_"));
                dsBook.setValue("DrAmount_", 0);
                dsBook.setValue("CrAmount_", 0);
                dsBook.setValue("ProfitAmount_", 0);
                dsBook.setValue("EndAmount_", dsInit2.getDouble("EndAmount_"));
                dsBook.setValue("UpdateUser_", manage.getUserCode());
                dsBook.setValue("UpdateDate_", new Datetime());
                dsBook.setValue("UpdateKey_", Utils.newGuid());
            }
            dsBook.post();
        }
        // dsBuff: 传票金额
        dsBuff.first();
        // Applies the month's buffered totals on top of the opening balances.
        while (dsBuff.fetch()) {
            // 检查科目属性
            if (!dsList.locate("AccCode_", dsBuff.getString("AccCode_")))
                throw new WorkingException(String.format("accCode not find: %s", dsBuff.getString("AccCode_")));

            if (dsBook.locate("AccCode_", dsBuff.getString("AccCode_"))) {
                dsBook.edit();
            } else {
                dsBook.append();
                dsBook.setValue("CorpNo_", manage.getCorpNo());
                dsBook.setValue("YM_", manage.getBookMonth());
                dsBook.setValue("ParentCode_", dsList.getString("PCode_"));
                // PCode_ and AccCode_ come from dsList, which the locate above has placed on the
                // same account.
                dsBook.setValue("AccCode_", dsList.getString("AccCode_"));
                dsBook.setValue("InitAmount_", 0);
                dsBook.setValue("UpdateUser_", manage.getUserCode());
                dsBook.setValue("UpdateDate_", new Datetime());
                dsBook.setValue("UpdateKey_", Utils.newGuid());
            }
            // Virtual amounts add to the opening balance. The movement columns are replaced
            // outright, since they were zeroed above and dsBuff holds the month's full totals.
            dsBook.setValue("InitAmount_", dsBook.getDouble("InitAmount_") + dsBuff.getDouble("InitAmount_"));
            dsBook.setValue("DrAmount_", dsBuff.getDouble("DrAmount_"));
            dsBook.setValue("CrAmount_", dsBuff.getDouble("CrAmount_"));
            dsBook.setValue("ProfitAmount_", dsBuff.getDouble("ProfitAmount_"));
            // The ending balance follows the account side. With DrCr_ false, an opening of 1000,
            // debits of 300 and credits of 200 give 1100; with DrCr_ true the same figures give
            // 900.
            if (!dsList.getBoolean("DrCr_"))
                dsBook.setValue("EndAmount_", Utils.formatFloat("0.##", dsBook.getDouble("InitAmount_") + dsBook.getDouble("DrAmount_") - dsBook.getDouble("CrAmount_")));
            else
                dsBook.setValue("EndAmount_", Utils.formatFloat("0.##", dsBook.getDouble("InitAmount_") - dsBook.getDouble("DrAmount_") + dsBook.getDouble("CrAmount_")));
            dsBook.post();
        }
    }

    @Override
    public void save() {
        if (this.dsBook != null) {
            // Preview runs compute everything but skip the write; the rows are cleared either way.
            if (!manage.isPreviewUpdate())
                dsBook.save();
            dsBook.clear();
        }
    }

    /**
     * Puts dsList on the account, attaching it from AccType2 outside batch mode; false when there is no such account.
     */
    private boolean locateAccount(String accCode) {
        if (dsList.locate("AccCode_", accCode))
            return true;
        // In batch mode dsList already holds every account, so a miss is final.
        if (manage.isBatchMode())
            return false;
        // After attaching, the account is located again so the cursor rests on the new row, and a
        // query that returns nothing yields false.
        return dsList.attach(String.format("select PCode_,Code_ as AccCode_,DrCr_,Type_ from %s where CorpNo_=%s and Code_=%s",
                "AccType2", SqlWhere.quote(manage.getCorpNo()), SqlWhere.quote(accCode))) > 0 && dsList.locate("AccCode_", accCode);
    }
}
