/*
 * Builds an object's subsidiary ledger over a range of account codes and months, returned as one
 * DataSet of report rows plus header values. search first reads, for each account, the balance
 * before the start month and the debit and credit totals carried from earlier in the year, taken
 * from the object's monthly amount table. It then reads the object's voucher lines in the date
 * range and files them by account and month, also under each ancestor code four characters
 * shorter. Each account with any lines gets an opening row, its lines with a running balance, and
 * period and year-to-date rows per month.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Datetime.DateType;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.services.options.corp.AccGeneralInitYearMonth;

@Component
@LastModified(name = "王小明", date = "2023-12-06")
public class SvrObjSubsidiaryLedger implements IService {

    public DataSet search(IHandle handle, DataRow handIn) throws DataValidateException {
        String YM;
        // When isLtAccOpening holds for the requested start month, YM is replaced by
        // AccGeneralInitYearMonth.getYearMonth. YM then drives the opening row date, the carried
        // totals and every month loop below.
        if (AccGeneralInitYearMonth.isLtAccOpening(handle, handIn.getString("StartYM_"))) {
            YM = AccGeneralInitYearMonth.getYearMonth(handle);
        } else {
            YM = handIn.getString("StartYM_");
        }

        Datetime startDate = new Datetime(YM).toMonthBof();
        // endDate is the last day of EndYM_. Together with startDate it bounds the voucher query,
        // and its year-month bounds the join's month range.
        Datetime endDate = new Datetime(handIn.getString("EndYM_")).toMonthEof();

        String startCode = handIn.getString("StartCode_");
        String endCode = handIn.getString("EndCode_");

        MysqlQuery ds = new MysqlQuery(handle);
        // startYM..endYM is the range summed for the carried debit and credit totals, and it ends
        // the month before YM. If the cut value is later than that month (YM is January), startYM
        // falls back to it, so the between range never inverts, and the year's totals start at zero.
        String startYM = new Datetime(YM).cut(DateType.Month).getYearMonth();
        String endYM = new Datetime(YM).inc(DateType.Month, -1).getYearMonth();
        boolean newYear = Integer.parseInt(startYM) > Integer.parseInt(endYM);
        if (newYear) {
            startYM = endYM;
        }

        boolean ltAccOpening = AccGeneralInitYearMonth.isLtAccOpening(handle, endYM);
        // 查询客商初始化金额归属月份 小于 账套月份时余额取期初余额，反之取期末余额
        String initEnd = ltAccOpening ? "ac.init_amount_" : "ac.end_amount_";
        startYM = AccGeneralInitYearMonth.getAccOpening(handle, startYM);
        endYM = AccGeneralInitYearMonth.getAccOpening(handle, endYM);
        // 科目期初
        // 最后一个月取期末余额
        ds.add("select acc.Code_ as AccCode_,DrCr_,Name_,sum(if(YM_ = '%s', %s, 0)) as EndAmount_,",
                endYM, initEnd);
        ds.add("sum(if(ym_ between '%s' and '%s', dr_amount_, 0)) as DrAmount_,", startYM, endYM);
        ds.add("sum(if(ym_ between '%s' and '%s', cr_amount_, 0)) as CrAmount_ from %s acc",
                startYM, endYM, "AccType2");
        // The object and month filters sit in the join condition, so accounts without an amount
        // row in range still come back, with null amounts.
        ds.add("left join %s ac on ac.corp_no_=acc.CorpNo_ and ac.acc_code_=acc.Code_ and ac.code_='%s'",
                "ac_accounting_obj_amount",
                sqlLiteral(handIn.getString("ObjCode_")));
        // Amount rows after endYM up to the end month can join too, but they add nothing, since
        // each if() in the select sums only endYM or startYM..endYM.
        ds.add("and ac.ym_ between '%s' and '%s'", startYM, endDate.getYearMonth());
        SqlWhere where = ds.addWhere();
        where.eq("acc.CorpNo_", handle.getCorpNo());
        if (!Utils.isEmpty(startCode))
            where.gte("acc.Code_", startCode);
        if (!Utils.isEmpty(endCode))
            where.lte("acc.Code_", endCode + "9");
        where.build();
        // This is added after build so it extends the generated where clause. The is-null branch
        // keeps accounts whose left join found no amount row.
        ds.add("and (ac.ym_ between '%s' and '%s' or ac.corp_no_  is null)", startYM, endDate.getYearMonth());
        ds.add("group by acc.Code_");
        ds.openReadonly();

        // 当前期间发生金额
        MysqlQuery dsTran = new MysqlQuery(handle);
        dsTran
                .add("select h.TBDate_,b.TBNo_,b.DrCr_,b.AccCode_,b.Desc_,b.DrAmount_,b.CrAmount_ from %s h",
                        "AC_TranH");
        dsTran
                .add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.It_=b.PIt_",
                        "AC_TranB");
        SqlWhere whereBuilder = dsTran.addWhere();
        whereBuilder.eq("h.CorpNo_", handle.getCorpNo());
        whereBuilder.between("TBDate_", startDate, endDate);
        if (!Utils.isEmpty(startCode)) {
            whereBuilder.gte("AccCode_", startCode);
        }

        if (!Utils.isEmpty(endCode)) {
            whereBuilder.lte("AccCode_", endCode + "9");
        }

        // Lines are limited to the same object code used in the amount join, so the balances and
        // the voucher lines describe one object.
        whereBuilder.eq("ObjCode_", handIn.getString("ObjCode_"));

        if (handIn.hasValue("IsPosting")) {
            // 已登记 + 已过账
            whereBuilder.in("Status_", Arrays.asList(TBStatusEnum.未生效, TBStatusEnum.已生效));
        } else {
            // 已过账
            whereBuilder.eq("Status_", TBStatusEnum.已生效);
        }
        whereBuilder.build();
        // Date order fixes the order of detail rows, and so the running balance, within each
        // month.
        dsTran.add("order by h.TBDate_");
        dsTran.openReadonly();

        DataSet resultDs = new DataSet();
        Datetime timeMin = new Datetime(YM);
        // Months are compared as yyyyMM integers, while stepping goes through Datetime, so 202312
        // advances to 202401 rather than 202313.
        final int timeMax = Integer.parseInt(new Datetime(handIn.getString("EndYM_")).getYearMonth());

        // 初始化每个时间和科目对应的列表
        Map<String, List<DataRow>> dataRowMap = new HashMap<>();
        // An empty list is created up front for every account, ancestor and month, keyed by
        // account code followed by yyyyMM, so the later loops can call get() and add() without
        // creating keys.
        while (Integer.parseInt(timeMin.getYearMonth()) <= timeMax) {
            // 遍历科目列表生成全量时间科目id的列表
            while (ds.fetch()) {
                String accCode = ds.getString("AccCode_");
                do {
                    dataRowMap.put(accCode + timeMin.getYearMonth(), new ArrayList<>());
                    // Codes are walked in 4-character steps. 66010001 in 202403 makes keys
                    // 66010001202403 and 6601202403, so a parent account's list also holds its
                    // children's lines.
                    accCode = accCode.substring(0, accCode.length() - 4);
                } while (accCode.length() >= 4);
            }
            // Rewinding ds lets the next month, and later the report loop, fetch the accounts
            // again from the first one.
            ds.first();
            timeMin = timeMin.inc(DateType.Month, 1);
        }
        timeMin = new Datetime(YM);

        // 把凭证放入到对应的列表中
        if (!ds.eof()) {
            while (dsTran.fetch()) {
                String time = dsTran.getDatetime("TBDate_").getYearMonth();
                String accCode = dsTran.getString("AccCode_");
                do {
                    // Each line goes into its own account's list and into the list of each
                    // 4-character-shorter ancestor, for the voucher's month.
                    dataRowMap.get(accCode + time).add(dsTran.current());
                    accCode = accCode.substring(0, accCode.length() - 4);
                } while (accCode.length() >= 4);
            }
        }

        // 科目遍历
        while (ds.fetch()) {
            String accCode = ds.getString("AccCode_");
            // Year-to-date totals start from the sums before YM, unless the prior month precedes
            // account opening or YM is January.
            double crAmount = ltAccOpening || newYear ? 0d : ds.getDouble("CrAmount_");
            double drAmount = ltAccOpening || newYear ? 0d : ds.getDouble("DrAmount_");
            // EndAmount_ is the balance before YM and seeds the running balance that each detail
            // row carries.
            double initAmount = ds.getDouble("EndAmount_");
            String accName = ds.getString("Name_");
            boolean drCr = ds.getBoolean("DrCr_");
            // DrCr_ true marks a credit-side account. The label is the account's side, or the
            // balanced text when the balance is exactly zero; it never switches side on a negative
            // balance.
            String drCrName = drCr ? Lang.as("贷") : Lang.as("借");
            // 期初行
            resultDs.append();
            resultDs.setValue("TBDate_", startDate);
            resultDs.setValue("Desc_", Lang.as("期初余额"));
            resultDs.setValue("Code_", accCode);
            resultDs.setValue("CodeName_", accName);
            resultDs.setValue("DrCr_", initAmount == 0d ? Lang.as("平") : drCrName);
            resultDs.setValue("Amount_", initAmount);
            // 再遍历时间列表
            boolean hasDetail = false;
            while (Integer.parseInt(timeMin.getYearMonth()) <= timeMax) {
                double crSumAmount = 0d;
                double drSumAmount = 0d;
                // 先获取对应科目id的实体列表
                List<DataRow> dataList = dataRowMap.get(accCode + timeMin.getYearMonth());
                // 遍历实体列表生成资金记录
                for (int k = 0; k < dataList.size(); k++) {
                    // 该科目id存在明细实体
                    hasDetail = true;
                    DataRow dataRow = dataList.get(k);
                    resultDs.append();
                    resultDs.current().copyValues(dataRow);
                    // Credit-side accounts gain on credits and lose on debits, and debit-side
                    // accounts do the reverse. A line with a nonzero debit counts only as a debit.
                    // For example, a credit-side balance of 100 with a credit of 30 gives 130,
                    // then a debit of 50 gives 80.
                    if (drCr) {
                        if (resultDs.getDouble("DrAmount_") != 0d) {
                            initAmount -= resultDs.getDouble("DrAmount_");
                        } else {
                            initAmount += resultDs.getDouble("CrAmount_");
                        }
                    } else {
                        if (resultDs.getDouble("DrAmount_") != 0d) {
                            initAmount += resultDs.getDouble("DrAmount_");
                        } else {
                            initAmount -= resultDs.getDouble("CrAmount_");
                        }
                    }
                    crSumAmount += resultDs.getDouble("CrAmount_");
                    drSumAmount += resultDs.getDouble("DrAmount_");
                    // crAmount and drAmount are never reset between months, so each year-to-date
                    // row holds the carried totals plus every earlier month of the range.
                    crAmount += resultDs.getDouble("CrAmount_");
                    drAmount += resultDs.getDouble("DrAmount_");
                    resultDs.setValue("Code_", accCode);
                    resultDs.setValue("CodeName_", accName);
                    resultDs.setValue("DrCr_", initAmount == 0d ? Lang.as("平") : drCrName);
                    resultDs.setValue("Amount_", initAmount);
                }

                if (hasDetail) {
                    // 该科目id存在明细实体，则处理本月和本年合计行
                    // 处理本期合计
                    resultDs.append();
                    resultDs.setValue("Desc_", Lang.as("本期合计"));
                    resultDs.setValue("Code_", accCode);
                    resultDs.setValue("CodeName_", accName);
                    resultDs.setValue("DrAmount_", drSumAmount);
                    resultDs.setValue("CrAmount_", crSumAmount);
                    resultDs.setValue("DrCr_", initAmount == 0d ? Lang.as("平") : drCrName);
                    // Period and year-to-date rows are dated the last day of the month, keeping
                    // the first 10 characters of the Datetime text.
                    resultDs.setValue("TBDate_", new Datetime("" + timeMin.getYearMonth())
                            .toMonthEof()
                            .toString().substring(0, 10));
                    resultDs.setValue("Amount_", initAmount);

                    // 处理本年累计
                    resultDs.append();
                    resultDs.setValue("Desc_", Lang.as("本年累计"));
                    resultDs.setValue("Code_", accCode);
                    resultDs.setValue("CodeName_", accName);
                    resultDs.setValue("DrAmount_", drAmount);
                    resultDs.setValue("CrAmount_", crAmount);
                    resultDs.setValue("DrCr_", initAmount == 0d ? Lang.as("平") : drCrName);
                    resultDs.setValue("TBDate_", new Datetime("" + timeMin.getYearMonth())
                            .toMonthEof()
                            .toString().substring(0, 10));
                    resultDs.setValue("Amount_", initAmount);
                }

                timeMin = timeMin.inc(DateType.Month, 1);
            }

            // 该科目id本期无凭证则删除期初行
            if (!hasDetail) {
                // With no lines, the opening row appended above is still the current record, so
                // delete() removes just that row.
                resultDs.delete();
            }
            // timeMin is reset so the next account walks the months from YM again.
            timeMin = new Datetime(YM);
        }

        ReportOptions reportOptions = new ReportOptions(handle);
        String corpName = reportOptions.getCorpName();
        String lastYM = YM;
        // Period labels are cut from yyyyMM strings. YM 202401 with EndYM_ 202403 gives 2024年01期 至
        // 2024年03期, and a single label when both are the same.
        lastYM = lastYM.substring(0, 4) + Lang.as("年") + lastYM.substring(4, lastYM.length()) + Lang.as("期");
        String nextYM = handIn.getString("EndYM_");
        nextYM = nextYM.substring(0, 4) + Lang.as("年") + nextYM.substring(4, nextYM.length()) + Lang.as("期");
        String ym = lastYM;
        if (!lastYM.equals(nextYM)) {
            ym = lastYM + Lang.as(" 至 ") + nextYM;
        }
        resultDs.head().setValue("CorpName_", corpName);
        resultDs.head().setValue("ObjName_", handIn.getString("ObjName_"));
        resultDs.head().setValue("YM_", ym);

        return resultDs.setState(1);
    }

    /**
     * Doubles backslashes and single quotes so the object code can sit inside the quoted join
     * literal, e.g. ab'c becomes ab''c. A null code becomes an empty string.
     */
    private static String sqlLiteral(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
