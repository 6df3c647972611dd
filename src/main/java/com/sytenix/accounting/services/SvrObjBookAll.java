/*
 * Builds a trial-balance style report of auxiliary-object amounts for each second-level account.
 * search loads the accounts in the requested code range and aggregates ac_accounting_obj_amount by
 * acc_code_ into opening, period, year-to-date and closing columns, one output row per account.
 * When IsPosting is present, unconfirmed voucher lines are grouped under their account and every
 * ancestor code, and getPosting folds them into the period columns and the closing balance. Signed
 * balances are then split into debit and credit columns by each account's normal side. First-level
 * totals are appended as a summary row, head fields are filled and all-zero rows are removed.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.services.options.corp.AccGeneralInitYearMonth;

/**
 * 辅助账总账
 */
@Component
@LastModified(name = "王明", date = "2023-12-06")
public class SvrObjBookAll implements IService {

    /**
     * StartYM_ and EndYM_ are read as yyyymm strings, because the header text later slices their
     * first four characters as the year.
     */
    public DataSet search(IHandle handle, DataRow handIn) throws DataValidateException {
        String StartCode_ = handIn.getString("StartCode_");
        String EndCode_ = handIn.getString("EndCode_");
        // A start month before the accounting opening is replaced by the opening year-month from
        // AccGeneralInitYearMonth.
        String StartYM_ = AccGeneralInitYearMonth.isLtAccOpening(handle, handIn.getString("StartYM_")) ? AccGeneralInitYearMonth.getYearMonth(handle) : handIn.getString("StartYM_");
        // Cutting at the month field gives the first month of StartYM_'s year, which is where the
        // year-to-date columns start; getAccOpening then adjusts that month against the accounting
        // opening.
        String initYM = new Datetime(StartYM_).cut(Datetime.DateType.Month).getYearMonth();
        initYM = AccGeneralInitYearMonth.getAccOpening(handle, initYM);
        String EndYM_ = handIn.getString("EndYM_");
        // 所有二级会计科目
        Set<Acctype2Entity> accType2 = EntityQuery.findMany(handle, Acctype2Entity.class, where1 -> {
            if (!Utils.isEmpty(StartCode_)) {
                where1.gte("Code_", StartCode_);
            }
            if (!Utils.isEmpty(EndCode_)) {
                // Appending 9 keeps sub-accounts of the end code: with EndCode_ 1122, the code
                // 11220001 sorts below 11229 and is included, while 1123 sorts above it and is
                // not.
                where1.lte("Code_", EndCode_ + "9");
            }
        });
        // 所有二级科目余额
        MysqlQuery objAmount = new MysqlQuery(handle);
        // Each column is a conditional sum over one scan of initYM..EndYM_. The opening column
        // uses only StartYM_'s init_amount_, period movement spans StartYM_..EndYM_, year-to-date
        // spans initYM..EndYM_, and the closing column uses only EndYM_'s end_amount_.
        objAmount.add("select acc_code_,");
        // 期初金额
        objAmount.add("sum(if(YM_='%s',init_amount_,0)) as InitAmount_,", escapeSql(StartYM_));
        // 期间借方发生额
        objAmount.add("sum(if(YM_ between '%s' and '%s',dr_amount_,0)) as DrAmount_,", escapeSql(StartYM_), escapeSql(EndYM_));
        // 期间贷方发生额
        objAmount.add("sum(if(YM_ between '%s' and '%s',cr_amount_,0)) as CrAmount_,", escapeSql(StartYM_), escapeSql(EndYM_));
        // 本年借方发生额
        objAmount.add("sum(if(YM_ between '%s' and '%s',dr_amount_,0)) as DrAmount2_,", initYM, escapeSql(EndYM_));
        // 本年贷方发生额
        objAmount.add("sum(if(YM_ between '%s' and '%s',cr_amount_,0)) as CrAmount2_,", initYM, escapeSql(EndYM_));
        // 期末金额
        objAmount.add("sum(if(YM_='%s',end_amount_,0)) as EndAmount_", escapeSql(EndYM_));
        objAmount.add("from %s", "ac_accounting_obj_amount");
        SqlWhere SqlWhere1 = objAmount.addWhere();
        SqlWhere1.eq("corp_no_", handle.getCorpNo());
        // The month range must cover initYM through EndYM_ so that every conditional column above
        // sees its rows.
        SqlWhere1.between("ym_", initYM, EndYM_);
        // Without ObjCode_, the amounts of all objects under an account are summed together.
        if (handIn.hasValue("ObjCode_")) {
            SqlWhere1.eq("code_", handIn.getString("ObjCode_"));
        }
        SqlWhere1.build();
        objAmount.add("group by acc_code_");
        objAmount.openReadonly();
        DataSet dataSet = new DataSet();
        // One row is produced for each account entity even when it has no balance data; such
        // accounts read their amount columns from an empty DataRow.
        for (Acctype2Entity item : accType2) {
            dataSet.append();
            dataSet.setValue("Code_", item.getCode_());
            dataSet.setValue("Name_", item.getName_());
            dataSet.setValue("DrCr_", item.getDrCr_()); // 借贷方向是用来增加余额的方向 1=贷 0=借
            DataRow current;
            if (objAmount.locate("acc_code_", item.getCode_())) {
                current = objAmount.current();
            } else {
                current = new DataRow();
            }
            dataSet.setValue("InitAmount_", current.getDouble("InitAmount_"));
            dataSet.setValue("DrAmount_", current.getDouble("DrAmount_"));
            dataSet.setValue("CrAmount_", current.getDouble("CrAmount_"));
            dataSet.setValue("DrAmount2_", current.getDouble("DrAmount2_"));
            dataSet.setValue("CrAmount2_", current.getDouble("CrAmount2_"));
            dataSet.setValue("EndAmount_", current.getDouble("EndAmount_"));
        }
        // 上级科目映射表
        Map<String, List<DataRow>> datasMap = new HashMap<>();
        // 末级科目映射表
        Map<String, List<DataRow>> ObjDatasMap = new HashMap<>();
        // 查询未过账(已放入分录表)的凭证
        MysqlQuery query2 = new MysqlQuery(handle);
        if (handIn.hasValue("IsPosting")) {
            query2.add("select b.* from %s h", "AC_TranH");
            query2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.It_=b.Pit_", "AC_TranB");
            SqlWhere where3 = query2.addWhere();
            where3.eq("h.CorpNo_", handle.getCorpNo());
            // The date range runs from the start of StartYM_ to the end of EndYM_'s month via
            // toMonthEof, so vouchers dated late in the month are included.
            where3.between("h.TBDate_", new Datetime(StartYM_), new Datetime(EndYM_).toMonthEof());
            where3.eq("h.Status_", TBStatusEnum.未生效);
            if (handIn.hasValue("ObjCode_")) {
                where3.eq("b.ObjCode_", handIn.getString("ObjCode_"));
            } else {
                // When no single object is requested, lines without an object code are left out.
                where3.neq("b.ObjCode_", "");
            }
            where3.build();
            query2.add("order by AccCode_");
            query2.openReadonly();
            while (query2.fetch()) {
                String key1 = query2.getString("AccCode_");
                String key2 = query2.getString("ObjCode_");
                do {
                    List<DataRow> datas = datasMap.get(key1);
                    if (datas == null) {
                        datas = new ArrayList<>();
                        datasMap.put(key1, datas);
                    }
                    datas.add(query2.current());
                    // Each line is added under its own code and under every 4-character prefix:
                    // for AccCode_ 11220001 it lands under 11220001, then under 1122, and the loop
                    // stops once the remaining key is shorter than 4.
                    key1 = key1.substring(0, key1.length() - 4);
                } while (key1.length() >= 4);
                if (!Utils.isEmpty(key2)) {
                    // This map is keyed by account code plus object code, so account 11220001 with
                    // object C01 gives the key 11220001C01.
                    List<DataRow> objDataList = ObjDatasMap.get(query2.getString("AccCode_") + key2);
                    if (objDataList == null) {
                        objDataList = new ArrayList<>();
                        ObjDatasMap.put(query2.getString("AccCode_") + key2, objDataList);
                    }
                    objDataList.add(query2.current());
                }
            }
        }

        double initDrAmount = 0;//期初借方总合
        double initCrAmount = 0;//期初贷方总合
        double drAmount = 0;//本期借方总合
        double crAmount = 0;//本期贷方总合
        double drAmount2 = 0;//本年借方总合
        double crAmount2 = 0;//本年贷方总合
        double endDrAmount = 0;//期末借方总合
        double endCrAmount = 0;//期末贷方总合

        dataSet.first();
        while (dataSet.fetch()) {
            String code = dataSet.getString("Code_");
            boolean drCr = dataSet.getBoolean("DrCr_");
            double initAmount = dataSet.getDouble("InitAmount_");
            double endAmount = dataSet.getDouble("EndAmount_");
            if (handIn.hasValue("IsPosting")) {
                // Unposted lines change the period and year-to-date columns in place. Their effect
                // on the closing balance is returned here and is not written back to EndAmount_.
                endAmount = getPosting(dataSet, datasMap, code, drCr, endAmount);
            }
            // DrCr_ true marks a credit-normal account. A positive balance goes to the credit
            // column, and a zero or negative one goes to the debit column with its sign flipped,
            // so initAmount -50 gives InitDrAmount_ 50. Debit-normal accounts mirror this.
            if (drCr) {
                if (initAmount > 0) {
                    dataSet.setValue("InitCrAmount_", initAmount);
                } else {
                    dataSet.setValue("InitDrAmount_", -initAmount);
                }
                if (endAmount > 0) {
                    dataSet.setValue("EndCrAmount_", endAmount);
                } else {
                    dataSet.setValue("EndDrAmount_", -endAmount);
                }
            } else {
                if (initAmount > 0) {
                    dataSet.setValue("InitDrAmount_", initAmount);
                } else {
                    dataSet.setValue("InitCrAmount_", -initAmount);
                }
                if (endAmount > 0) {
                    dataSet.setValue("EndDrAmount_", endAmount);
                } else {
                    dataSet.setValue("EndCrAmount_", -endAmount);
                }
            }
            // Only 4-character codes, the first-level accounts, feed the summary row; longer codes
            // are skipped.
            if (code.length() == 4) {
                initCrAmount += dataSet.getDouble("InitCrAmount_");//期初贷方总合
                initDrAmount += dataSet.getDouble("InitDrAmount_");//期初借方总合
                crAmount += dataSet.getDouble("CrAmount_");//本期贷方总合
                drAmount += dataSet.getDouble("DrAmount_");//本期借方总合
                crAmount2 += dataSet.getDouble("CrAmount2_");//本年贷方总合
                drAmount2 += dataSet.getDouble("DrAmount2_");//本年借方总合
                endCrAmount += dataSet.getDouble("EndCrAmount_");//期末贷方总合
                endDrAmount += dataSet.getDouble("EndDrAmount_");//期末借方总合
            }
        }

        dataSet.first();
        // 在列表末尾加一行合计
        dataSet.append();
        // The summary row carries no Code_, InitAmount_ or EndAmount_; it holds only the split
        // debit/credit totals and the movement totals.
        dataSet.setValue("Name_", Lang.as("合计"));
        dataSet.setValue("InitDrAmount_", initDrAmount);//期初借方合计
        dataSet.setValue("InitCrAmount_", initCrAmount);//期初贷方合计
        dataSet.setValue("DrAmount_", drAmount);//本期借方合计
        dataSet.setValue("CrAmount_", crAmount);//本期贷方合计
        dataSet.setValue("DrAmount2_", drAmount2);//本年借方合计
        dataSet.setValue("CrAmount2_", crAmount2);//本年贷方合计
        dataSet.setValue("EndDrAmount_", endDrAmount);//期末借方合计
        dataSet.setValue("EndCrAmount_", endCrAmount);//期末贷方合计

        ReportOptions reportOptions = new ReportOptions(handle);
        String corpName = reportOptions.getCorpName();
        // A yyyymm string such as 202403 becomes 2024年03期 in the untranslated text; equal start
        // and end months show a single period, and different ones show start 至 end.
        String lastYM = StartYM_.substring(0, 4) + Lang.as("年") + StartYM_.substring(4, StartYM_.length()) + Lang.as("期");
        String nextYM = EndYM_.substring(0, 4) + Lang.as("年") + EndYM_.substring(4, EndYM_.length()) + Lang.as("期");
        String ym = lastYM;
        if (!lastYM.equals(nextYM)) {
            ym = lastYM + Lang.as(" 至 ") + nextYM;
        }
        dataSet.head().setValue("CorpName_", corpName);
        dataSet.head().setValue("ObjName_", handIn.getString("ObjName_"));
        dataSet.head().setValue("YM_", ym);

        // Rows whose opening, period, year-to-date and closing amounts are all zero are deleted,
        // so unposted lines added by getPosting can keep an otherwise empty row.
        while (dataSet.fetch()) {
            if (dataSet.getDouble("InitAmount_") == 0 && dataSet.getDouble("DrAmount_") == 0 && dataSet.getDouble("CrAmount_") == 0 && dataSet.getDouble("DrAmount2_") == 0 && dataSet.getDouble("CrAmount2_") == 0 && dataSet.getDouble("EndAmount_") == 0) {
                dataSet.delete();
            }
        }

        return dataSet.setState(1);
    }

    // 转义拼接到 SQL 字符串中的值
    private static String escapeSql(String value) {
        // Backslashes and single quotes are each doubled, so O'Brien becomes O''Brien, and null is
        // returned unchanged; the results are placed inside quoted SQL literals.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * datasMap also holds lines under each ancestor code, so a parent account receives its
     * children's unposted amounts. Credit lines raise CrAmount_ and CrAmount2_, and debit lines
     * raise DrAmount_ and DrAmount2_.
     */
    private double getPosting(DataSet dataSet, Map<String, List<DataRow>> datasMap, String code, boolean drCr, double endAmount) {
        // 将已有的凭证加到本期合计上面, 过账后合并到期末金额
        List<DataRow> datas = datasMap.get(code);
        if (datas == null) {
            datas = new ArrayList<>();
        }
        if (datas.size() > 0) {
            // isBoolean is set to 0 on any row that received at least one unposted line.
            dataSet.setValue("isBoolean", 0);//若有凭证则标记一下
        }
        for (int i = 0; i < datas.size(); i++) {
            DataRow data = datas.get(i);
            boolean drCr2 = data.getBoolean("DrCr_");
            if (drCr2) {
                //贷
                dataSet.setValue("CrAmount_", dataSet.getDouble("CrAmount_") + data.getDouble("Amount_"));
                dataSet.setValue("CrAmount2_", dataSet.getDouble("CrAmount2_") + data.getDouble("Amount_"));
            } else {
                //借
                dataSet.setValue("DrAmount_", dataSet.getDouble("DrAmount_") + data.getDouble("Amount_"));
                dataSet.setValue("DrAmount2_", dataSet.getDouble("DrAmount2_") + data.getDouble("Amount_"));
            }
            // 方向相同(金额增加), 方向不同(金额减少)
            if (drCr) {
                // A line on the account's normal side raises the balance and a line on the other
                // side lowers it: a credit-normal account at 100 with a debit line of 30 returns
                // 70.
                if (drCr2) {
                    endAmount += data.getDouble("Amount_");
                } else {
                    endAmount -= data.getDouble("Amount_");
                }
            } else {
                if (drCr2) {
                    endAmount -= data.getDouble("Amount_");
                } else {
                    endAmount += data.getDouble("Amount_");
                }
            }
        }
        return endAmount;
    }
}
