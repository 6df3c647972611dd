/*
 * Builds monthly balances per pair of object code and account code, and writes them to the table
 * named by `table()`, which is ac_accounting_amount unless a subclass overrides it. It follows the
 * same call sequence as the cash book: `init`, then `ready`, then one `enroll` per entry, then
 * `reset`, then `save`. Unlike the cash book, posted amounts are split between debit and credit
 * columns, and some accounts also collect a profit amount. When the book month is the initial
 * month, `reset` builds opening balances from ac_general_init: it rolls each amount up through the
 * parent accounts by trimming the account code four characters at a time, and keeps only object
 * codes that start with `codePrefix()`. In any other month, the previous month's closing amounts
 * are used as the openings.
 */
package com.sytenix.accounting.services.book;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.IBookData;
import cn.cerc.mis.book.IResetBook;

import java.util.Arrays;
import java.util.List;

import site.diteng.common.accounting.config.TAccType;
import site.diteng.common.accounting.services.book.data.ItemAccData;
import site.diteng.common.admin.other.exception.WorkingException;

@LastModified(name = "张三", date = "2024-01-18")
public class ItemAccTaskBook extends Handle implements IResetBook {
    private BatchManager manage;
    private DataSet dsBuff;
    private MysqlQuery dsList;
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

        // The account cache is built once per instance. In batch mode it is loaded in full;
        // otherwise `locateAccount` and `enroll` add rows to it on demand.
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
        // Any other data type returns false and leaves the buffer unchanged.
        if (!(bookData instanceof ItemAccData data)) {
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
            // Checks the cache before querying. An account code that does not exist stops the run
            // with WorkingException.
            if (!dsList.locate("AccCode_", data.getAccCode())) {
                if (dsList.attach(sql.toString()) == 0)
                    throw new WorkingException(String.format("accCode not find: %s", data.getAccCode()));
            }
        }

        // Entries that share an object code and account code accumulate into a single buffer row.
        if (!dsBuff.locate("item_code_;acc_code_", data.getItemCode(), data.getAccCode())) {
            dsBuff.append();
            dsBuff.setValue("acc_code_", data.getAccCode()); //科目代码
            dsBuff.setValue("item_code_", data.getItemCode()); //核算对象代码
        }

        if (!virtual) {
            // The amount is positive when the entry's side matches the account's DrCr_ flag and
            // negated otherwise. It is rounded by the pattern 0.## before use.
            double amount = dsList.getBoolean("DrCr_") == data.getDrcr() ?
                    Double.parseDouble(Utils.formatFloat("0.##", data.getAmount())) :
                    Double.parseDouble(Utils.formatFloat("0.##", 0 - data.getAmount()));

            // For an account with DrCr_ false, a matching entry adds to dr_amount_, and an
            // opposite entry subtracts its negated value from cr_amount_. For example, 50 on the
            // opposite side gives an amount of -50, so cr_amount_ rises by 50.
            if (!dsList.getBoolean("DrCr_")) {
                /* D-C */
                //损益结转凭证没有损益
                //D-dr  //C-cr
                if (data.getAccType() != TAccType.损益结转凭证.ordinal() && dsList.getInt("Type_") == 5) {
                    dsBuff.setValue("profit_amount_", Utils.formatFloat("0.##", dsBuff.getDouble("profit_amount_") + amount));
                }
                if (dsList.getBoolean("DrCr_") == data.getDrcr()) {
                    dsBuff.setValue("dr_amount_", Utils.formatFloat("0.##", dsBuff.getDouble("dr_amount_") + amount));
                } else {
                    dsBuff.setValue("cr_amount_", Utils.formatFloat("0.##", dsBuff.getDouble("cr_amount_") - amount));
                }
            } else {
                /* C-D */
                //损益结转凭证没有损益
                //dr-C   cr-D
                if (data.getAccType() != TAccType.损益结转凭证.ordinal() && dsList.getInt("Type_") == 5) {
                    dsBuff.setValue("profit_amount_", Utils.formatFloat("0.##", dsBuff.getDouble("profit_amount_") + amount));
                }
                // This branch mirrors the one above for accounts with DrCr_ true: a matching entry
                // adds to cr_amount_, and an opposite entry raises dr_amount_ by the original
                // value.
                if (dsList.getBoolean("DrCr_") == data.getDrcr()) {
                    dsBuff.setValue("cr_amount_", Utils.formatFloat("0.##", dsBuff.getDouble("cr_amount_") + amount));
                } else {
                    dsBuff.setValue("dr_amount_", Utils.formatFloat("0.##", dsBuff.getDouble("dr_amount_") - amount));
                }
            }


        } else {
            // Virtual entries go only to the opening amount, with the same sign rule, and are
            // rounded after summing.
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
        dsBook.add("select * from %s", table());
        dsBook.add("where corp_no_='%s' ", manage.getCorpNo());
        dsBook.add("and ym_=%s ", manage.getBookMonth());
        dsBook.open();

        dsBook.first();
        // Zeroing every stored row of the month first means a rerun rebuilds the totals instead of
        // adding them twice.
        while (dsBook.fetch()) {
            dsBook.edit();
            dsBook.setValue("init_amount_", 0);
            dsBook.setValue("dr_amount_", 0);
            dsBook.setValue("cr_amount_", 0);
            dsBook.setValue("profit_amount_", 0);
            dsBook.setValue("end_amount_", 0);
        }

        //获取初始化数据
        DataSet dsInit2 = new DataSet();
        // Opening balances come from ac_general_init only in the initial month. Only rows marked
        // Final_=1 with a nonzero amount are read.
        if (manage.getBookMonth().equals(manage.getInitMonth())) {
            MysqlQuery dsTmp = new MysqlQuery(manage);
            dsTmp.setMaximum(-1);
            dsTmp.add("select AccCode_,Amount_,DrCr_,ObjCode_,CusObjCode_,SupObjCode_,BankObjCode_,DeptObjCode_,");
            dsTmp.add("HrObjCode_,ItemObjCode_ from %s ", "ac_general_init");
            dsTmp.add("where CorpNo_='%s'", manage.getCorpNo());
            dsTmp.add("and YM_=%s and Final_=1", manage.getBookMonth());
            dsTmp.add("and Amount_<>0");
            dsTmp.open();
            while (dsTmp.fetch()) {
                String objCode = dsTmp.getString("ObjCode_");
                // A row with a single ObjCode_ is booked under that code. Otherwise each of the
                // six object columns is booked separately, so one row can feed several object
                // codes.
                if (!Utils.isEmpty(objCode)) {
                    String accCode = dsTmp.getString("AccCode_");

                    if (!objCode.startsWith(codePrefix()) || Utils.isEmpty(objCode)) continue;
                    if (("").equals(accCode)) {
                        throw new WorkingException("acInit accCode is null");
                    }
                    // The same amount is added at each parent level by dropping the last 4
                    // characters per pass. For example, 100201030001, then 10020103, then 1002;
                    // the loop stops once the code is shorter than 4. Every level must exist in
                    // AccType2 or the run stops.
                    do {
                        if (!locateAccount(accCode)) {
                            throw new WorkingException(String.format("accCode,itemCode not find: %s,%s", accCode, objCode));
                        }

                        //多条记录
                        if (!dsInit2.locate("item_code_;acc_code_", objCode, accCode)) {
                            dsInit2.append();
                            dsInit2.setValue("parent_code_", dsList.getString("PCode_"));
                            dsInit2.setValue("acc_code_", accCode);
                            dsInit2.setValue("item_code_", objCode);

                        }

                        double amount = 0;
                        // The amount is signed by both flags together. For example, with account
                        // DrCr_ true, an init row with DrCr_ true adds 300 and one with DrCr_
                        // false adds -300; with account DrCr_ false, the signs are reversed.
                        if (dsList.getBoolean("DrCr_")) {
                            amount = (dsTmp.getBoolean("DrCr_") ? dsTmp.getDouble("Amount_") : 0 - dsTmp.getDouble("Amount_"));
                        } else {
                            amount = (dsTmp.getBoolean("DrCr_") ? 0 - dsTmp.getDouble("Amount_") : dsTmp.getDouble("Amount_"));
                        }
                        dsInit2.setValue("end_amount_", Utils.formatFloat("0.##", dsInit2.getDouble("end_amount_") + amount));

                        //逐级取上级科目代码
                        accCode = accCode.substring(0, accCode.length() - 4);

                    } while (accCode.length() >= 4); //规定accCode最小长度4
                } else {
                    //多个客商同时存在一条记录在，需要分开插入，再合算余额
                    String cusObjCode = dsTmp.getString("CusObjCode_");
                    String supObjCode = dsTmp.getString("SupObjCode_");
                    String bankObjCode = dsTmp.getString("BankObjCode_");
                    String deptObjCode = dsTmp.getString("DeptObjCode_");
                    String hrObjCode = dsTmp.getString("HrObjCode_");
                    String itemObjCode = dsTmp.getString("ItemObjCode_");

                    List<String> objCodes = Arrays.asList(cusObjCode, supObjCode, bankObjCode, deptObjCode, hrObjCode, itemObjCode);

                    // Each object column is handled on its own, with the same parent roll-up and
                    // sign rule as the single-code case, so a column under codePrefix() gets its
                    // own rows at every level.
                    for (String itemCode : objCodes) {
                        String accCode = dsTmp.getString("AccCode_");

                        if (!itemCode.startsWith(codePrefix()) || Utils.isEmpty(itemCode)) continue;
                        if (("").equals(accCode)) {
                            throw new WorkingException("acInit accCode is null");
                        }
                        do {
                            if (!locateAccount(accCode)) {
                                throw new WorkingException(String.format("accCode,itemCode not find: %s,%s", accCode, itemCode));
                            }

                            //多条记录
                            if (!dsInit2.locate("item_code_;acc_code_", itemCode, accCode)) {
                                dsInit2.append();
                                dsInit2.setValue("parent_code_", dsList.getString("PCode_"));
                                dsInit2.setValue("acc_code_", accCode);
                                dsInit2.setValue("item_code_", itemCode);

                            }

                            double amount = 0;
                            if (dsList.getBoolean("DrCr_")) {
                                amount = (dsTmp.getBoolean("DrCr_") ? dsTmp.getDouble("Amount_") : 0 - dsTmp.getDouble("Amount_"));
                            } else {
                                amount = (dsTmp.getBoolean("DrCr_") ? 0 - dsTmp.getDouble("Amount_") : dsTmp.getDouble("Amount_"));
                            }
                            dsInit2.setValue("end_amount_", Utils.formatFloat("0.##", dsInit2.getDouble("end_amount_") + amount));

                            //逐级取上级科目代码
                            accCode = accCode.substring(0, accCode.length() - 4);

                        } while (accCode.length() >= 4); //规定accCode最小长度4
                    }
                }
            }
        } else {
            // In any month other than the initial one, the previous month's stored rows are the
            // opening source. Their columns are aliased to match the names the loop below reads.
            MysqlQuery dsTmp = new MysqlQuery(manage);
            dsTmp.setMaximum(-1);
            dsTmp.add("select code_ as item_code_,acc_code_,parent_code_,end_amount_ from %s ", table());
            dsTmp.add("where corp_no_='%s'", manage.getCorpNo());
            dsTmp.add("and ym_=%s ", manage.getDateFrom().inc(Datetime.DateType.Month, -1).getYearMonth());
            dsTmp.open();

            dsInit2 = dsTmp;
        }
        // 初始化
        dsInit2.first();
        while (dsInit2.fetch()) {
            // A stored row that already exists takes the opening as both its init and end amount.
            // A missing one is appended with zero period totals.
            if (dsBook.locate("code_;acc_code_", dsInit2.getString("item_code_"),
                    dsInit2.getString("acc_code_"))) {
                dsBook.edit();
                dsBook.setValue("init_amount_", dsInit2.getDouble("end_amount_"));
                dsBook.setValue("end_amount_", dsInit2.getDouble("end_amount_"));
            } else {
                dsBook.append();
                dsBook.setValue("corp_no_", manage.getCorpNo());
                dsBook.setValue("ym_", manage.getBookMonth());
                dsBook.setValue("code_", dsInit2.getString("item_code_"));
                dsBook.setValue("parent_code_", dsInit2.getString("parent_code_"));
                dsBook.setValue("acc_code_", dsInit2.getString("acc_code_"));
                dsBook.setValue("init_amount_", dsInit2.getDouble("end_amount_"));
                dsBook.setValue("dr_amount_", 0);
                dsBook.setValue("cr_amount_", 0);
                dsBook.setValue("profit_amount_", 0);
                dsBook.setValue("end_amount_", dsInit2.getDouble("end_amount_"));
                dsBook.setValue("update_user_", manage.getUserCode());
                dsBook.setValue("update_time_", new Datetime());
                dsBook.setValue("update_key_", Utils.newGuid());
            }
            dsBook.post();
        }

        dsBuff.first();
        while (dsBuff.fetch()) {
            // Positioning the cache on the buffer row's account supplies PCode_, DrCr_ and Type_
            // for the steps below.
            if (!dsList.locate("AccCode_", dsBuff.getString("acc_code_"))) {
                throw new WorkingException(String.format("accCode not find: %s", dsBuff.getString("acc_code_")));
            }

            if (dsBook.locate("code_;acc_code_", dsBuff.getString("item_code_"), dsBuff.getString("acc_code_"))) {
                dsBook.edit();
            } else {
                dsBook.append();
                dsBook.setValue("corp_no_", manage.getCorpNo());
                dsBook.setValue("ym_", manage.getBookMonth());
                dsBook.setValue("code_", dsBuff.getString("item_code_"));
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
            // Profit is carried into the stored row only under the same Type_ 5 account condition
            // that `enroll` applies.
            if (dsBuff.getInt("acc_type_") != TAccType.损益结转凭证.ordinal() && dsList.getInt("Type_") == 5) {
                dsBook.setValue("profit_amount_", dsBook.getDouble("profit_amount_") + dsBuff.getDouble("profit_amount_"));
            }

            // The closing amount is the opening amount plus the period movement on the account's
            // side. With DrCr_ false, init 1000, dr 200 and cr 50 give 1150; with DrCr_ true, the
            // same figures give 850.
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
            // A preview run skips the database write but still clears the rows.
            if (!manage.isPreviewUpdate())
                dsBook.save();

            dsBook.clear();
        }
    }

    /** The balance table this book keeps. */
    protected String table() {
        // A subclass can override this to run the same balance logic against another table with
        // the same columns.
        return "ac_accounting_amount";
    }

    /** Opening rows are booked only under codes with this prefix. */
    protected String codePrefix() {
        // Only object codes that begin with this prefix receive opening balances from
        // ac_general_init.
        return "P";
    }

    /**
     * Returns true with the cache positioned on the account. Outside batch mode it fetches one
     * missing account into the cache; in batch mode a code that was not preloaded returns false.
     */
    private boolean locateAccount(String accCode) {
        if (dsList.locate("AccCode_", accCode))
            return true;
        if (manage.isBatchMode())
            return false;
        String sql = String.format("select PCode_,Code_ as AccCode_,DrCr_,Type_ from %s ", "AccType2")
                + String.format("where CorpNo_='%s' ", this.getCorpNo())
                + String.format("and Code_='%s'", escapeSqlText(accCode));
        // Succeeds only if the query added at least one row and the cache could then be positioned
        // on that account.
        return dsList.attach(sql) > 0 && dsList.locate("AccCode_", accCode);
    }

    /**
     * Doubles backslashes and single quotes so the value can sit inside a quoted SQL literal; null
     * stays null.
     */
    private static String escapeSqlText(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
