/*
 * Builds a general-ledger style report of one auxiliary object across second-level accounts for a
 * single month. search clamps the requested month to the accounting opening and derives the start
 * of its year. It then left-joins AccType2 to per-account sums from ac_accounting_obj_amount,
 * filtered by ObjCode_. Each account yields three rows (opening balance, period total and
 * year-to-date total), and the head receives the company name, the object name and the month.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.services.options.corp.AccGeneralInitYearMonth;

/**
 * 辅助账总账
 */
@Component
public class SvrObjGeneralIedger implements IService {

    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        String startCode = headIn.getString("StartCode_");
        String endCode = headIn.getString("EndCode_");
        // A YM_ earlier than the accounting opening is replaced by the opening year-month.
        String endYm = AccGeneralInitYearMonth.isLtAccOpening(handle, headIn.getString("YM_")) ? AccGeneralInitYearMonth.getYearMonth(handle) : headIn.getString("YM_");
        Datetime datetime = new Datetime(endYm);
        // ym holds only the month number, such as 3 for 202403, and is what each output row shows
        // in YM_.
        int ym = datetime.get(Datetime.DateType.Month);
        // Cutting at the month field gives the year's first month; after getAccOpening adjusts it,
        // the year-to-date sums run from there to endYm.
        String startYm = datetime.cut(Datetime.DateType.Month).getYearMonth();
        startYm = AccGeneralInitYearMonth.getAccOpening(handle, startYm);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ac.Code_,ac.Name_,ac.DrCr_,am.DrAmount_,am.CrAmount_,am.InitAmount_,am.EndAmount_,am.DrAmount2_,am.CrAmount2_ from");
        query.add("%s ac left join", "AccType2");
        // DrAmount2_ and CrAmount2_ sum every row in the range to give year-to-date movement,
        // while the conditional sums below take only endYm.
        query.add("(select corp_no_,acc_code_,sum(dr_amount_) as DrAmount2_,sum(cr_amount_) as CrAmount2_,");
        // 本期借方发生额
        query.add("sum(if(ym_='%s', dr_amount_, 0)) as DrAmount_,", escapeSql(endYm));
        // 本期贷方发生额
        query.add("sum(if(ym_='%s', cr_amount_, 0)) as CrAmount_,", escapeSql(endYm));
        // 期初余额
        query.add("sum(if(ym_='%s', init_amount_, 0)) as InitAmount_,", escapeSql(endYm));
        // 期末余额
        query.add("sum(if(ym_='%s', end_amount_, 0)) as EndAmount_ from %s", escapeSql(endYm), "ac_accounting_obj_amount");
        query.add("where corp_no_='%s' and ym_ between '%s' and '%s' and code_='%s' group by acc_code_) am", handle.getCorpNo(), escapeSql(startYm), escapeSql(endYm), escapeSql(headIn.getString("ObjCode_")));
        // The left join keeps accounts that have no rows for this object in the chosen months.
        query.add("on ac.CorpNo_=am.corp_no_ and ac.Code_=am.acc_code_");
        SqlWhere sqlWhere = query.addWhere();
        sqlWhere.eq("ac.CorpNo_", handle.getCorpNo());
        if (!Utils.isEmpty(startCode)) {
            sqlWhere.gte("ac.Code_", startCode);
        }
        if (!Utils.isEmpty(endCode)) {
            // endCode is compared as-is, so with 1122 as the end code, 11220001 sorts above it and
            // falls outside the range.
            sqlWhere.lte("ac.Code_", endCode);
        }
        sqlWhere.build();
        query.add("order by ac.Code_");
        query.openReadonly();
        // It_ numbers accounts, not rows, and is set only on each account's opening row.
        int it = 1;
        DataSet dataSet = new DataSet();
        while (query.fetch()) {
            // Shows "平" when there is no year-to-date movement and no opening or closing balance.
            // Otherwise it shows the account's normal direction, not the sign of the balance.
            String drCr = Lang.as("平");
            if (!(query.getDouble("DrAmount2_") == 0 && query.getDouble("CrAmount2_") == 0
                    && query.getDouble("InitAmount_") == 0 && query.getDouble("EndAmount_") == 0)) {
                drCr = query.getBoolean("DrCr_") ? Lang.as("贷") : Lang.as("借");
            }
            query.getString("DrCr");

            dataSet.append();
            dataSet.setValue("It_", it);
            dataSet.setValue("Code_", query.getString("Code_"));
            dataSet.setValue("Name_", query.getString("Name_"));
            dataSet.setValue("YM_", ym);
            dataSet.setValue("Desc_", Lang.as("期初余额"));
            dataSet.setValue("DrCr_", drCr);
            dataSet.setValue("Amount_", query.getDouble("InitAmount_"));
            // Both the period row and the year-to-date row show endYm's EndAmount_ as their
            // balance.
            dataSet.append();
            dataSet.setValue("YM_", ym);
            dataSet.setValue("Desc_", Lang.as("本期合计"));
            dataSet.setValue("DrAmount_", query.getDouble("DrAmount_"));
            dataSet.setValue("CrAmount_", query.getDouble("CrAmount_"));
            dataSet.setValue("DrCr_", drCr);
            dataSet.setValue("Amount_", query.getDouble("EndAmount_"));
            dataSet.append();
            dataSet.setValue("YM_", ym);
            dataSet.setValue("Desc_", Lang.as("本年累计"));
            dataSet.setValue("DrAmount_", query.getDouble("DrAmount2_"));
            dataSet.setValue("CrAmount_", query.getDouble("CrAmount2_"));
            dataSet.setValue("DrCr_", drCr);
            dataSet.setValue("Amount_", query.getDouble("EndAmount_"));
            it++;
        }
        ReportOptions reportOptions = new ReportOptions(handle);
        // 公司名称
        String corpName = reportOptions.getCorpName();
        // 填充head
        dataSet.head().setValue("CorpName_", corpName);
        dataSet.head().setValue("ObjName_", headIn.getString("ObjName_"));
        // The head shows endYm after clamping, not the raw YM_ input.
        dataSet.head().setValue("YM_", endYm);
        return dataSet.setState(1);
    }

    // 转义拼接到 SQL 字符串中的值
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }
}
