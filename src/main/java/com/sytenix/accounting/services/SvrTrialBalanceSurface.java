/*
 * Builds a monthly trial balance with one row per account of the company. Each row carries that
 * month's stored balances, counts of debit and credit voucher lines and, when IsPosting is sent,
 * the amounts of not-yet-effective vouchers added to the account and its parent accounts. A totals
 * row is appended last, and the head carries the company name and the month actually used.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.services.options.corp.AccGeneralInitYearMonth;

@Component
public class SvrTrialBalanceSurface implements IService {

    /**
     * A requested month earlier than the accounting opening month is replaced by the opening
     * month, and that month drives both queries and the head's YM_.
     */
    @DataValidate(value = "YM_", message = "年月不允许为空！")
    public DataSet search(IHandle handle, DataRow handIn) throws DataValidateException, DataQueryException {
        // 判断是否小于初始化年月，如是则赋值成初始化年月
        String curYear = AccGeneralInitYearMonth.isLtAccOpening(handle, handIn.getString("YM_"))
                ? AccGeneralInitYearMonth.getYearMonth(handle)
                : handIn.getString("YM_");

        // 查询所有科目及其当月金额
        MysqlQuery query = new MysqlQuery(handle);
        // The left join keeps accounts that have no amount row for the month; their amount columns
        // stay empty. The month is inserted as a quoted literal after escaping.
        query.add("select acc.Code_,acc.Name_,acc.Children_,acc.DrCr_,am.InitAmount_,am.DrAmount_,am.CrAmount_,am.EndAmount_ from %s acc", "AccType2");
        query.add("left join %s am on acc.CorpNo_=am.CorpNo_ and acc.Code_=am.AccCode_ and am.YM_=\'%s\'", "AC_Amount2",
                escapeLiteral(curYear));
        SqlWhere where = query.addWhere();

        where.eq("acc.CorpNo_", handle.getCorpNo());
        where.build();
        query.add("order by Code_");
        query.openReadonly();

        Datetime datetime = new Datetime(curYear);

        // 查询当月凭证明细
        MysqlQuery query2 = new MysqlQuery(handle);
        query2.add("select ab.AccCode_ as Code_,ab.DrCr_,ab.Amount_,ah.Status_ from %s ah", "AC_TranH");
        query2.add("join %s ab on ah.CorpNo_=ab.CorpNo_ and ah.TBNo_=ab.TBNo_ and ah.It_=ab.PIt_", "AC_TranB");
        SqlWhere where2 = query2.addWhere();
        where2.eq("ah.CorpNo_", handle.getCorpNo());
        // Voucher lines are limited to headers dated from the first to the last day of the chosen
        // month.
        where2.between("ah.TBDate_", datetime.toMonthBof(), datetime.toMonthEof());
        // With IsPosting, both not-yet-effective and effective vouchers are read; without it, only
        // effective ones are read.
        if (handIn.hasValue("IsPosting"))
            where2.in("ah.Status_", Arrays.asList(TBStatusEnum.未生效, TBStatusEnum.已生效));
        else
            where2.eq("ah.Status_", TBStatusEnum.已生效);
        where2.build();
        query2.openReadonly();
        Map<String, Integer> map = new HashMap<>();
        Map<String, Double> map2 = new HashMap<>();
        while (query2.fetch()) {
            String code = query2.getString("Code_");
            // Line counts are kept per account code only, with key suffix "1" when DrCr_ is true
            // and "0" otherwise. Counts do not roll up to parent accounts.
            if (query2.getBoolean("DrCr_")) {
                var num = map.get(code + "1") == null ? 0 : map.get(code + "1");
                map.put(code + "1", num + 1);
            } else {
                var num = map.get(code + "0") == null ? 0 : map.get(code + "0");
                map.put(code + "0", num + 1);
            }

            // 包含未生效凭证时，将其金额累加到本科目及各上级科目
            if (handIn.hasValue("IsPosting")) {
                if (query2.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.未生效) {
                    // The amount is added to the code, then four characters are cut from the end
                    // until fewer than four remain. For example, "10020001" adds to "10020001" and
                    // to "1002", then stops at "".
                    do {
                        if (query2.getBoolean("DrCr_")) {
                            var num = map2.get(code + "1") == null ? 0 : map2.get(code + "1");
                            map2.put(code + "1", num + query2.getDouble("Amount_"));
                        } else {
                            var num = map2.get(code + "0") == null ? 0 : map2.get(code + "0");
                            map2.put(code + "0", num + query2.getDouble("Amount_"));
                        }
                        code = code.substring(0, code.length() - 4);
                    } while (code.length() >= 4);
                }
            }
        }
        // The amount totals take only rows whose code is four characters long. Line counts are
        // summed over every row.
        double initAmount = 0;
        double drAmount = 0;
        double crAmount = 0;
        double endAmount = 0;
        double drNumber = 0;
        double crNumber = 0;
        while (query.fetch()) {
            String code = query.getString("Code_");
            query.setValue("Name_", FinanceTools.GetAccName(handle, code));
            // The "0" suffix supplies DrNumber_ and the "1" suffix supplies CrNumber_, and the
            // amount map is read with the same pairing.
            query.setValue("DrNumber_", map.get(code + "0"));
            query.setValue("CrNumber_", map.get(code + "1"));
            if (handIn.hasValue("IsPosting")) {
                double crAmount1 = map2.get(code + "1") == null ? 0 : map2.get(code + "1");
                double drAmount1 = map2.get(code + "0") == null ? 0 : map2.get(code + "0");
                query.setValue("DrAmount_", query.getDouble("DrAmount_") + drAmount1);
                query.setValue("CrAmount_", query.getDouble("CrAmount_") + crAmount1);
                // End balance is recomputed from the adjusted amounts. For example, with DrCr_
                // true, InitAmount_ 100, CrAmount_ 30 and DrAmount_ 10, the result is 100 + 30 −
                // 10 = 120; with DrCr_ false it would be 100 − 30 + 10 = 80.
                if (query.getBoolean("DrCr_")) {
                    query.setValue("EndAmount_", query.getDouble("InitAmount_") + query.getDouble("CrAmount_") - query.getDouble("DrAmount_"));
                } else {
                    query.setValue("EndAmount_", query.getDouble("InitAmount_") - query.getDouble("CrAmount_") + query.getDouble("DrAmount_"));
                }
            }
            if (query.getString("Code_").length() == 4) {
                initAmount += query.getDouble("InitAmount_");
                drAmount += query.getDouble("DrAmount_");
                crAmount += query.getDouble("CrAmount_");
                endAmount += query.getDouble("EndAmount_");
            }
            drNumber += query.getDouble("DrNumber_");
            crNumber += query.getDouble("CrNumber_");
        }
        DataRow dataRow = new DataRow();
        dataRow.setValue("Name_", Lang.as("合计"));
        dataRow.setValue("InitAmount_", initAmount);
        dataRow.setValue("DrAmount_", drAmount);
        dataRow.setValue("CrAmount_", crAmount);
        dataRow.setValue("EndAmount_", endAmount);
        dataRow.setValue("DrNumber_", drNumber);
        dataRow.setValue("CrNumber_", crNumber);
        // The totals row is appended after all account rows, so it is always the last record.
        query.append();
        query.copyRecord(dataRow);
        ReportOptions reportOptions = new ReportOptions(handle);
        String corpName = reportOptions.getCorpName();
        query.head().setValue("CorpName_", corpName);
        query.head().setValue("YM_", curYear);
        return query.setState(1);
    }

    /**
     * Doubles each backslash and each single quote, so a'b becomes a''b. A null value yields an
     * empty string.
     */
    private static String escapeLiteral(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
