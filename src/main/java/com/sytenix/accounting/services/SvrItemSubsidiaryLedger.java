/*
 * Builds an item subsidiary ledger for one item code and a range of account codes. For each
 * account it lists an opening balance row, then the voucher lines of each month with a running
 * balance, then period-total and year-to-date rows. One query reads each account's opening balance
 * and year-to-date debit and credit from the amount table; a second reads the matching voucher
 * lines in date order. A map keyed by account code plus year-month joins the two: it is seeded
 * from the first query, filled from the second, then walked per account and month to emit rows.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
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

/**
 * 科目辅助账表
 *
 */
@Component
@LastModified(name = "王小明", date = "2023-12-06")
public class SvrItemSubsidiaryLedger implements IService {
    /**
     * 检索科目辅助账表
     *
     * @param handle 上下文
     * @param handIn 请求参数
     */
    public DataSet search(IHandle handle, DataRow handIn) throws DataValidateException {
        // If the requested start month lies before the accounting opening, the opening year-month
        // replaces it, so YM is the first month of every range below.
        String YM = AccGeneralInitYearMonth.isLtAccOpening(handle, handIn.getString("StartYM_")) ?
                AccGeneralInitYearMonth.getYearMonth(handle) : handIn.getString("StartYM_");
        Datetime startDate = new Datetime(YM).toMonthBof();
        Datetime endDate = new Datetime(handIn.getString("EndYM_")).toMonthEof();
        String startCode = handIn.getString("StartCode_");
        String endCode = handIn.getString("EndCode_");

        var query = new MysqlQuery(handle);

        // The movement range ends the month before YM, so 202305 gives 202304. If the truncated
        // start lies after that end (YM is January), it is pinned to the end so the BETWEEN ranges
        // never run backwards, and the year's totals start at zero.
        String startYM = new Datetime(YM).cut(Datetime.DateType.Month).getYearMonth();
        String endYM = new Datetime(YM).inc(Datetime.DateType.Month, -1).getYearMonth();
        boolean newYear = Integer.parseInt(startYM) > Integer.parseInt(endYM);
        if (newYear)
            startYM = endYM;

        // When the month before YM still lies before the opening, the balance is read from the
        // amount rows' initial amount instead of their end amount.
        boolean ltAccOpening = AccGeneralInitYearMonth.isLtAccOpening(handle, endYM);
        String initEnd = ltAccOpening ? "ac.init_amount_" : "ac.end_amount_";
        // Both bounds pass through getAccOpening only after the newYear test, so that test
        // compares the unadjusted months.
        startYM = AccGeneralInitYearMonth.getAccOpening(handle, startYM);
        endYM = AccGeneralInitYearMonth.getAccOpening(handle, endYM);

        // EndAmount_ keeps only the endYM row, so it is the balance at the close of the month
        // before YM, while DrAmount_ and CrAmount_ sum the movement from startYM to endYM; for YM
        // 202305 that is the balance of 202304 and movement from 202301 to 202304.
        query.add("select acc.Code_ as AccCode_,DrCr_,Name_,sum(if(YM_ = '%s', %s, 0)) as EndAmount_,", endYM, initEnd);
        query.add("sum(if(ym_ between '%s' and '%s', dr_amount_, 0)) as DrAmount_," , startYM, endYM);
        query.add("sum(if(ym_ between '%s' and '%s', cr_amount_, 0)) as CrAmount_ from %s acc", startYM, endYM, "AccType2");
        // The item code has backslashes and single quotes escaped before it goes into the join
        // text; the join reaches up to EndYM_, but the sums above still count only up to endYM.
        query.add("left join %s ac on ac.corp_no_=acc.CorpNo_ and ac.acc_code_=acc.Code_ and ac.code_='%s' and ac.ym_ between '%s' and '%s'",
                "ac_accounting_amount", handIn.getString("ItemCode_").replace("\\", "\\\\").replace("'", "''"),
                startYM, endDate.getYearMonth());
        var where = query.addWhere();
        where.eq("acc.CorpNo_", handle.getCorpNo());
        if (!Utils.isEmpty(startCode))
            where.gte("acc.Code_", startCode);
        if (!Utils.isEmpty(endCode))
            where.lte("acc.Code_", endCode + "9");
        where.build();
        // Added after build(). Keeps amount rows inside the range, or accounts with no amount row
        // for this item in the range, so every account in the code range is listed.
        query.add("and (ac.ym_ between '%s' and '%s' or ac.corp_no_  is null)", startYM, endDate.getYearMonth());
        query.add("group by acc.Code_");
        query.openReadonly();



        // Voucher lines join header to body on company, voucher number and header item, and only
        // lines for this item inside the code and date range are read.
        var h = new MysqlQuery(handle);
        h.add("select h.TBDate_,b.TBNo_,b.DrCr_,b.AccCode_,b.Desc_,b.DrAmount_,b.CrAmount_ from %s h", "AC_TranH");
        h.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.It_=b.PIt_", "AC_TranB");
        var where2 = h.addWhere();
        where2.eq("h.CorpNo_", handle.getCorpNo());
        where2.between("TBDate_", startDate, endDate);
        if (!Utils.isEmpty(startCode))
            where2.gte("AccCode_", startCode);
        if (!Utils.isEmpty(endCode))
            where2.lte("AccCode_", endCode + "9");
        where2.eq("ItemCode_", handIn.getString("ItemCode_"));
        // When IsPosting is present, vouchers that are not yet effective are included alongside
        // effective ones; otherwise only effective vouchers count.
        if (handIn.hasValue("IsPosting"))
            where2.in("Status_", Arrays.asList(TBStatusEnum.未生效, TBStatusEnum.已生效));
        else
            where2.eq("Status_", TBStatusEnum.已生效);
        where2.build();
        // Date order keeps each month's list in the map chronological, and the running balance
        // below relies on that.
        h.add("order by h.TBDate_");
        h.openReadonly();



        DataSet dataSet = new DataSet();
        Datetime timeMin = new Datetime(YM); //通过YM定义timeMin
        int timeMax = Integer.parseInt(new Datetime(handIn.getString("EndYM_")).getYearMonth());//定义timeMax
        Map<String, List<DataRow>> dataRowMap = new HashMap<>();
        // For every month from YM to EndYM_, registers an empty list for each account code and for
        // each prefix made by dropping four trailing characters while at least four remain;
        // 1002010001 registers itself and 100201, and the loop stops at 10.
        while (Integer.parseInt(timeMin.getYearMonth()) <= timeMax) {
            while (query.fetch()) {
                String accCode = query.getString("AccCode_");
                do {
                    dataRowMap.put(accCode + timeMin.getYearMonth(), new ArrayList<>());
                    accCode = accCode.substring(0, accCode.length() - 4);
                } while (accCode.length() >= 4);
            }
            // Rewinds the account query so the next month pass, and the output loop further down,
            // read the accounts again.
            query.first();
            timeMin = timeMin.inc(Datetime.DateType.Month, 1);
        }
        timeMin = new Datetime(YM);//重置timeMin为起始年月
        // With no accounts there are no keys, so voucher lines are not placed at all.
        if (query.eof())
            ;
        else {
            // Each voucher line goes into the list of its own account and of every
            // four-character-shorter prefix for its month, so a parent account's list also holds
            // its children's lines.
            while (h.fetch()) {
                String time = h.getDatetime("TBDate_").getYearMonth();
                String accCode = h.getString("AccCode_");
                do {
                    dataRowMap.get(accCode + time).add(h.current());
                    accCode = accCode.substring(0, accCode.length() - 4);
                } while (accCode.length() >= 4);
            }
        }
        while (query.fetch()) {
            String accCode = query.getString("AccCode_");
            // Year-to-date totals start from the amount-table sums, but start at zero when YM is
            // January or the month before YM lies before the opening.
            double crAmount = ltAccOpening || newYear ? 0 : query.getDouble("CrAmount_");//贷发生
            double drAmount = ltAccOpening || newYear ? 0 : query.getDouble("DrAmount_");//借发生
            double initAmount = query.getDouble("EndAmount_");
            String accName = query.getString("Name_");
            boolean drCr = query.getBoolean("DrCr_");
            // DrCr_ true marks a credit-side account; a zero balance is shown as balanced instead
            // of with a side.
            String drCrName = drCr ? Lang.as("贷") : Lang.as("借");
            dataSet.append();
            dataSet.setValue("TBDate_", startDate);//起始日期
            dataSet.setValue("Desc_", Lang.as("期初余额"));
            dataSet.setValue("Code_", accCode);
            dataSet.setValue("CodeName_", accName);

            dataSet.setValue("DrCr_", initAmount == 0 ? Lang.as("平") : drCrName);
            dataSet.setValue("Amount_", initAmount);
            // bool becomes true in the first month that has lines and stays true, so every later
            // month in range also gets total rows, even when it has no lines.
            boolean bool = false;
            while (Integer.parseInt(timeMin.getYearMonth()) <= timeMax) {
                double crAmount1 = 0;//本期合计的贷发生
                double drAmount1 = 0;//本期合计的借发生
                List<DataRow> dataList = dataRowMap.get(accCode + timeMin.getYearMonth());

                for (int k = 0; k < dataList.size(); k++) {
                    bool = true;
                    DataRow data = dataList.get(k);
                    dataSet.append();
                    dataSet.current().copyValues(data);
                    // The balance grows on the account's own side: credit-side accounts subtract
                    // debits and add credits, and debit-side accounts do the reverse. Only the
                    // debit is used when it is non-zero. A credit-side balance of 1000 with a 200
                    // debit line becomes 800.
                    if (drCr) {//判断是不是贷方发生 是true，不是false
                        if (dataSet.getDouble("DrAmount_") != 0) //判断借发生是否为0，不是则此发生做减法
                            initAmount = initAmount - (dataSet.getDouble("DrAmount_"));
                        else
                            initAmount = initAmount + dataSet.getDouble("CrAmount_");
                    } else {
                        if (dataSet.getDouble("DrAmount_") != 0) //判断借发生是否为0，不是则此发生做加法
                            initAmount = initAmount + (dataSet.getDouble("DrAmount_"));
                        else
                            initAmount = initAmount - dataSet.getDouble("CrAmount_");
                    }
                    crAmount += dataSet.getDouble("CrAmount_");
                    drAmount += dataSet.getDouble("DrAmount_");
                    crAmount1 += dataSet.getDouble("CrAmount_");
                    drAmount1 += dataSet.getDouble("DrAmount_");
                    // 补充数据
                    dataSet.setValue("Code_", accCode);
                    dataSet.setValue("CodeName_", accName);
                    dataSet.setValue("DrCr_", initAmount == 0 ? Lang.as("平") : drCrName);
                    dataSet.setValue("Amount_", initAmount);
                }
                // 末尾处添加本期/本年合计
                if (bool) {
                    dataSet.append();
                    dataSet.setValue("Desc_", Lang.as("本期合计"));
                    dataSet.setValue("Code_", accCode);
                    dataSet.setValue("CodeName_", accName);
                    dataSet.setValue("DrAmount_", drAmount1);
                    dataSet.setValue("CrAmount_", crAmount1);
                    dataSet.setValue("DrCr_", initAmount == 0 ? Lang.as("平") : drCrName);
                    // Total rows are dated the last day of the month, cut to the first ten
                    // characters, the yyyy-MM-dd part.
                    dataSet.setValue("TBDate_", new Datetime("" + timeMin.getYearMonth()).toMonthEof().toString().substring(0, 10));
                    dataSet.setValue("Amount_", initAmount);
                    dataSet.append();
                    // The year-to-date row uses drAmount and crAmount, which keep adding across
                    // all months in the range.
                    dataSet.setValue("Desc_", Lang.as("本年累计"));
                    dataSet.setValue("Code_", accCode);
                    dataSet.setValue("CodeName_", accName);
                    dataSet.setValue("DrAmount_", drAmount);
                    dataSet.setValue("CrAmount_", crAmount);
                    dataSet.setValue("DrCr_", initAmount == 0 ? Lang.as("平") : drCrName);
                    dataSet.setValue("TBDate_", new Datetime("" + timeMin.getYearMonth()).toMonthEof().toString().substring(0, 10));
                    dataSet.setValue("Amount_", initAmount);
                }
                timeMin = timeMin.inc(Datetime.DateType.Month, 1);
            }
            // With no lines in any month, the opening row is still the current record, so it is
            // deleted and the account drops out of the result.
            if (!bool)
                dataSet.delete();
            timeMin = new Datetime(YM);//重置timeMin为起始年月
        }
        ReportOptions reportOptions = new ReportOptions(handle);
        String corpName = reportOptions.getCorpName();
        String lastYM = YM;
        // The period label joins year, 年, month and 期, so 202305 gives 2023年05期; when the start
        // and end differ, both labels are joined with 至.
        lastYM = lastYM.substring(0, 4) + Lang.as("年") + lastYM.substring(4, lastYM.length()) + Lang.as("期");
        String nextYM = handIn.getString("EndYM_");
        nextYM = nextYM.substring(0, 4) + Lang.as("年") + nextYM.substring(4, nextYM.length()) + Lang.as("期");
        String ym = lastYM;
        if (!lastYM.equals(nextYM))
            ym = lastYM + Lang.as(" 至 ") + nextYM;
        dataSet.head().setValue("CorpName_", corpName);
        dataSet.head().setValue("ItemName_", handIn.getString("ItemName_"));
        dataSet.head().setValue("YM_", ym);
        return dataSet.setState(1);
    }
}
