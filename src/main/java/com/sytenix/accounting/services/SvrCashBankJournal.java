/*
 * Builds a cash/bank journal for one account code: an opening-balance row, each effective voucher
 * line in date order with a running balance, and day, month and year subtotal rows inserted
 * whenever the date, month or year changes. The opening balance starts from the period balance
 * table for the month before the start month. It is adjusted by entries dated before the start
 * date, then rolled forward line by line using the account's debit/credit direction. The header
 * row carries the resolved start month, end date, code and company name. A second method lists
 * account codes and names under a code prefix.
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
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.AccGeneralInitYearMonth;

@Component
public class SvrCashBankJournal implements IService {
    /**
     * Inputs are Code_, StartYM_, EndYM_ and optional ObjCode_. A StartYM_ earlier than the
     * accounting opening is replaced by the opening year-month.
     */
    public DataSet search(IHandle handle, DataRow handIn) throws DataValidateException, DataQueryException {
        // 科目
        String code = handIn.getString("Code_");
        // 开始、结束年各月
        String YM = AccGeneralInitYearMonth.isLtAccOpening(handle, handIn.getDatetime("StartYM_").getYearMonth()) ? AccGeneralInitYearMonth.getYearMonth(handle) : new Datetime(handIn.getString("StartYM_")).toString();
        // Entries are fetched from the start of the month of YM. Rows dated before startDate are
        // later folded into the opening balance.
        Datetime cutDate = new Datetime(YM).cut(Datetime.DateType.Day);
        Datetime startDate = new Datetime(YM);
        Datetime endDate = handIn.getDatetime("EndYM_");
        // 分录表
        MysqlQuery query = new MysqlQuery(handle);
        // Voucher lines are joined to their header through CorpNo_, TBNo_ and the header item
        // number, and to AccType2 by a prefix match on the code, so sub-accounts under the
        // requested code are included.
        query.add("select h.TBDate_,b.TBNo_,b.AccCode_,b.Name_,b.DrCr_,b.DrAmount_,b.CrAmount_,");
        query.add("b.Desc_ from %s h", "AC_TranH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.It_=b.Pit_", "AC_TranB");
        query.add("inner join (select * from %s where CorpNo_='%s' and Code_ like '%s') ac on b.AccCode_=ac.Code_", "AccType2", handle.getCorpNo(), Utils.safeString(code) + "%");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", cutDate, endDate)
                .eq("h.Status_", TBStatusEnum.已生效);
        // ObjCode_ narrows the lines only when supplied; without it every object under the account
        // is listed.
        if (handIn.hasValue("ObjCode_"))
            where.eq("b.ObjCode_", handIn.getString("ObjCode_"));
        where.build();
        query.add("order by h.TBDate_");
        query.openReadonly();

        MysqlQuery queryAmount = new MysqlQuery(handle);
        // The balance source runs from January of YM's year through the month before it. For example, YM
        // 202403 gives 202401 and 202402, before either is adjusted to the accounting opening.
        String startYM = new Datetime(YM).cut(Datetime.DateType.Month).getYearMonth();
        String endYM = new Datetime(YM).inc(Datetime.DateType.Month, -1).getYearMonth();
        // ltAccOpening is tested on the unadjusted previous month, before the clamp below. It is
        // true when the month before YM precedes the accounting opening, and the balance is then
        // taken from InitAmount_ instead of EndAmount_.
        boolean ltAccOpening = AccGeneralInitYearMonth.isLtAccOpening(handle, endYM);
        startYM = AccGeneralInitYearMonth.getAccOpening(handle, startYM);
        endYM = AccGeneralInitYearMonth.getAccOpening(handle, endYM);
        // Clamping both ends to the opening can leave startYM after endYM; startYM is then pulled
        // back so the BETWEEN range still holds endYM.
        if (Integer.parseInt(startYM) > Integer.parseInt(endYM)) {
            startYM = endYM;
        }
        // InitAmount_ and EndAmount_ are summed only from the endYM row, giving that month's
        // opening and closing balance, while DrAmount_ and CrAmount_ add up every month in the
        // range.
        queryAmount.add("select acc.PCode_,acc.Name_,acc.DrCr_,ao.AccCode_,sum(if(YM_='%s',ao.InitAmount_,0)) as InitAmount_,", endYM);
        queryAmount.add("sum(ao.DrAmount_) as DrAmount_,sum(ao.CrAmount_) as CrAmount_,");
        queryAmount.add("sum(if(YM_='%s',ao.EndAmount_,0)) as EndAmount_ from %s ao", endYM, "AC_Amount2");
        queryAmount.add("inner join %s acc on ao.CorpNo_=acc.CorpNo_ and ao.AccCode_=acc.Code_", "AccType2");
        queryAmount.add("where ao.CorpNo_='%s'", handle.getCorpNo());
        queryAmount.add("and ao.YM_ between '%s' and '%s'", startYM, endYM);
        // Unlike the entry query, no wildcard is appended here, so the code is matched as given.
        queryAmount.add("and ao.AccCode_ like '%s'", Utils.safeString(code));
        queryAmount.add("group by ao.AccCode_");
        queryAmount.openReadonly();

        // The account's direction drives every balance step below; an unknown code stops the
        // search with an error.
        Acctype2Entity aEntity = EntityOne.open(handle, Acctype2Entity.class, code).get();
        if (aEntity == null) {
            throw new DataQueryException(Lang.as("未查询到数据! "));
        }
        Boolean drCr_ = aEntity.getDrCr_();
        // drCr_ true marks a credit-balance account, labelled 贷, where debits decrease and credits
        // increase the balance; false is the reverse.
        String DrCr = drCr_ ? Lang.as("贷") : Lang.as("借");
        String prevDateKey = null;
        double initAmount = 0;
        if (!queryAmount.eof()) {
            // Only the first balance row is read. With no rows, the opening balance stays 0.
            initAmount = ltAccOpening ? queryAmount.getDouble("InitAmount_") : queryAmount.getDouble("EndAmount_");
        }
        DataSet dataSet = new DataSet();
        DataRow dayTotal = new DataRow(),
                monthTotal = new DataRow(),
                yearTotal = new DataRow();
        // 期初余额
        dataSet.append();
        dataSet.setValue("TBDate_", startDate);
        dataSet.setValue("Desc_", Lang.as("期初余额"));
        dataSet.setValue("DrCr_", DrCr);

        while (query.fetch()) {
            query.setValue("Name_", FinanceTools.GetAccName(handle, query.getString("AccCode_")));
            // A line dated the day before startDate becomes startDate after adding one day, which
            // is not after startDate, so it is folded in. A line dated on startDate's day becomes
            // the next day, which stops the pass and leaves that line in the query for the detail
            // pass.
            if (startDate.before(query.getDatetime("TBDate_").inc(Datetime.DateType.Day, 1))) {
                break;
            }
            // Each line moves the balance by one side only: a nonzero debit is applied and the
            // credit ignored, otherwise the credit is applied. For a credit-balance account at
            // 100, a debit of 30 gives 70; a line with debit 0 and credit 20 then gives 90.
            if (drCr_) {
                if (query.getDouble("DrAmount_") != 0) {
                    initAmount -= query.getDouble("DrAmount_");
                } else {
                    initAmount += query.getDouble("CrAmount_");
                }
            } else {
                if (query.getDouble("DrAmount_") != 0) {
                    initAmount += query.getDouble("DrAmount_");
                } else {
                    initAmount -= query.getDouble("CrAmount_");
                }
            }
            // 累计
            monthTotal.setValue("CrAmount_", monthTotal.getDouble("CrAmount_") + query.getDouble("CrAmount_"));
            monthTotal.setValue("DrAmount_", monthTotal.getDouble("DrAmount_") + query.getDouble("DrAmount_"));
            yearTotal.setValue("CrAmount_", yearTotal.getDouble("CrAmount_") + query.getDouble("CrAmount_"));
            yearTotal.setValue("DrAmount_", yearTotal.getDouble("DrAmount_") + query.getDouble("DrAmount_"));
            // Folded lines are deleted so the detail pass lists only lines from startDate on,
            // while their amounts remain in the month and year totals.
            query.delete();
        }
        dataSet.setValue("Amount_", initAmount);

        while (queryAmount.fetch()) {
            // Sums from all matched rows are added to the year total only when January of YM's year
            // is not after endYM. Zero is added while endYM precedes the opening month.
            if (Integer.parseInt(new Datetime(YM).cut(Datetime.DateType.Month).getYearMonth()) <= Integer.parseInt(endYM)) {
                // 累计
                double crAmount = ltAccOpening ? 0 : queryAmount.getDouble("CrAmount_");
                yearTotal.setValue("CrAmount_", yearTotal.getDouble("CrAmount_") + crAmount);
                double drAmount = ltAccOpening ? 0 : queryAmount.getDouble("DrAmount_");
                yearTotal.setValue("DrAmount_", yearTotal.getDouble("DrAmount_") + drAmount);
            }
        }

        //最终返回的结果
        String monthEof = startDate.toMonthEof().toString();
        // These defaults label the subtotal rows with startDate and with the month end of
        // startDate as yyyy-MM-dd, so the closing rows are still dated when no detail line
        // follows.
        dayTotal.setValue("Desc_", Lang.as("本日合计"));
        dayTotal.setValue("DrCr_", DrCr);
        dayTotal.setValue("TBDate_", startDate);

        monthTotal.setValue("Desc_", Lang.as("本月合计"));
        monthTotal.setValue("DrCr_", DrCr);
        monthTotal.setValue("TBDate_", monthEof.substring(0, 10));

        yearTotal.setValue("Desc_", Lang.as("本年累计"));
        yearTotal.setValue("DrCr_", DrCr);
        yearTotal.setValue("TBDate_", monthEof.substring(0, 10));

        query.first();
        while (query.fetch()) {
            String dateKey = query.getString("TBDate_").substring(0, 10);
            // A change of day flushes the day subtotal; a change of month also flushes the month
            // subtotal and a year-to-date row. The year row is emitted at each month change but
            // reset only when the year digits differ, so it keeps accumulating across months.
            if (prevDateKey != null && !prevDateKey.equals(dateKey)) {
                // 合计
                dataSet.append();
                dataSet.copyRecord(dayTotal);
                dayTotal = new DataRow();
                if (!prevDateKey.substring(0, 7).equals(dateKey.substring(0, 7))) {
                    // 本月合计
                    dataSet.append();
                    dataSet.copyRecord(monthTotal);
                    monthTotal = new DataRow();
                    // 本年累计
                    dataSet.append();
                    dataSet.copyRecord(yearTotal);
                    if (Integer.parseInt(prevDateKey.substring(0, 4)) != Integer.parseInt(dateKey.substring(0, 4))) {
                        yearTotal = new DataRow();
                    }
                }
            }
            // The balance is rolled forward with the same one-sided rule as the folding pass, so
            // each detail row's Amount_ is the balance after that line.
            prevDateKey = dateKey;
            if (drCr_) {
                if (query.getDouble("DrAmount_") != 0) {
                    initAmount -= query.getDouble("DrAmount_");
                } else {
                    initAmount += query.getDouble("CrAmount_");
                }
            } else {
                if (query.getDouble("DrAmount_") != 0) {
                    initAmount += query.getDouble("DrAmount_");
                } else {
                    initAmount -= query.getDouble("CrAmount_");
                }
            }

            // 明细
            dataSet.append();
            dataSet.setValue("TBDate_", query.getString("TBDate_"));
            dataSet.setValue("TBNo_", query.getString("TBNo_"));
            dataSet.setValue("Code_", query.getString("AccCode_"));
            dataSet.setValue("Name_", query.getString("Name_"));
            dataSet.setValue("Desc_", query.getString("Desc_"));
            dataSet.setValue("DrAmount_", query.getString("DrAmount_"));
            dataSet.setValue("CrAmount_", query.getString("CrAmount_"));
            dataSet.setValue("DrCr_", DrCr);
            dataSet.setValue("Amount_", initAmount);

            // 累计
            dayTotal.setValue("Desc_", Lang.as("本日合计"));
            dayTotal.setValue("DrCr_", DrCr);
            dayTotal.setValue("TBDate_", query.getString("TBDate_"));
            dayTotal.setValue("DrAmount_", dayTotal.getDouble("DrAmount_") + query.getDouble("DrAmount_"));
            dayTotal.setValue("CrAmount_", dayTotal.getDouble("CrAmount_") + query.getDouble("CrAmount_"));
            dayTotal.setValue("Amount_", initAmount);

            // 累计
            String endYM2 = query.getDatetime("TBDate_").toMonthEof().toString();
            // Month and year rows are re-dated to the month end of the current line, so the row
            // flushed at a month change carries the end of the month just finished.
            monthTotal.setValue("Desc_", Lang.as("本月合计"));
            monthTotal.setValue("DrCr_", DrCr);
            monthTotal.setValue("TBDate_", endYM2.substring(0, 10));
            monthTotal.setValue("DrAmount_", monthTotal.getDouble("DrAmount_") + query.getDouble("DrAmount_"));
            monthTotal.setValue("CrAmount_", monthTotal.getDouble("CrAmount_") + query.getDouble("CrAmount_"));
            monthTotal.setValue("Amount_", initAmount);

            yearTotal.setValue("Desc_", Lang.as("本年累计"));
            yearTotal.setValue("DrCr_", DrCr);
            yearTotal.setValue("TBDate_", endYM2.substring(0, 10));
            yearTotal.setValue("DrAmount_", yearTotal.getDouble("DrAmount_") + query.getDouble("DrAmount_"));
            yearTotal.setValue("CrAmount_", yearTotal.getDouble("CrAmount_") + query.getDouble("CrAmount_"));
            yearTotal.setValue("Amount_", initAmount);
        }
        // 合计
        dataSet.append();
        // The last day, month and year rows are appended even when no detail line was listed; they
        // then hold only the defaults and any folded amounts.
        dataSet.copyRecord(dayTotal);
        // 本月合计
        dataSet.append();
        dataSet.copyRecord(monthTotal);
        // 本年累计
        dataSet.append();
        dataSet.copyRecord(yearTotal);

        ReportOptions reportOptions = new ReportOptions(handle);
        String CorpName = reportOptions.getCorpName();
        // StartYM_ in the header is the resolved YM, which may be the accounting opening rather
        // than the requested month.
        DataRow head = dataSet.head();
        head.setValue("StartYM_", YM);
        head.setValue("EndYM_", endDate);
        head.setValue("Code_", code);
        head.setValue("CorpName_", CorpName);
        return dataSet.setState(1);
    }

    /**
     * Returns Code_ and Name_ of every account whose code starts with the given Code_; the doubled
     * percent sign leaves a literal wildcard after formatting.
     */
    public DataSet getAccType(IHandle handle, DataRow handIn) throws WorkingException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,Name_ from %s", "AccType2");
        query.add("where CorpNo_='%s' and Code_ like '%s%%'", handle.getCorpNo(), Utils.safeString(handIn.getString("Code_")));
        query.open();
        return query.setState(1);
    }
}
