/*
 * Rebuilds daily totals in TodayTotal for each date in an inclusive range. For each day, reset
 * deletes that day's rows and opens an empty MysqlQuery with an append hook that fills default
 * values. It wraps the query in a TTodayTotalRecord, then lets ten report classes, created by
 * reflection, append their figures through that record. appendFrom builds each report with the
 * caller's session and the date, and ExecSQL runs a single statement through BatchScript.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.accounting.reports.today.TTodayAB;
import com.sytenix.accounting.reports.today.TTodayAD;
import com.sytenix.accounting.reports.today.TTodayAG;
import com.sytenix.accounting.reports.today.TTodayAP;
import com.sytenix.accounting.reports.today.TTodayAR;
import com.sytenix.accounting.reports.today.TTodayBA;
import com.sytenix.accounting.reports.today.TTodayBC;
import com.sytenix.accounting.reports.today.TTodayBE;
import com.sytenix.accounting.reports.today.TTodayBG;
import com.sytenix.accounting.reports.today.TTodayBase;
import com.sytenix.accounting.reports.today.TTodayFY;
import com.sytenix.accounting.reports.today.TTodayTotalRecord;

import java.lang.reflect.InvocationTargetException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;

@Component
@Scope("prototype")
public class TAppTaskdayTotal implements IService {
    public DataSet reset(IHandle handle, DataSet dataIn)
            throws DataValidateException, WorkingException {
        String dateFrom = dataIn.head().getFastDate("TBDate_From").getDate();
        String dateTo = dataIn.head().getFastDate("TBDate_To").getDate();
        // Both dates are required; if the start is after the end, the loop does not run and an
        // empty result with state 1 is returned.
        DataValidateException.stopRun(Lang.as("\u8d77\u59cb\u65e5\u671f\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"), Utils.isEmpty(dateFrom));
        DataValidateException.stopRun(Lang.as("\u622a\u6b62\u65e5\u671f\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"), Utils.isEmpty(dateTo));
        while (new FastDate(dateFrom).compareTo(new FastDate(dateTo)) <= 0) {
            // A fresh final copy is needed because the append hook below captures the date while
            // dateFrom is reassigned at the end of each pass.
            final String tbDate = dateFrom;
            // 创建 MysqlQuery 对象
            MysqlQuery cdsTotal = new MysqlQuery(handle);
            // 创建汇总记录对象，并绑定 cdsTotal
            TTodayTotalRecord rec = new TTodayTotalRecord();
            rec.setDataset(cdsTotal);
            // 删除指定日期的汇总数据
            ExecSQL(handle, String.format("delete from %s where CorpNo_='%s' and TBDate_='%s'", "TodayTotal",
                    handle.getCorpNo(), tbDate));

            // The hook is registered before any report runs, so every row appended for this date
            // gets the company, the date, zero amounts, the current user and a new UpdateKey_. Any
            // amount a report does not set stays 0.
            cdsTotal.onAppend(dataset -> {
                dataset.setValue("It_", dataset.size() + 1);
                dataset.setValue("CorpNo_", handle.getCorpNo());
                dataset.setValue("TBDate_", tbDate);
                dataset.setValue("BCAmount_", 0);
                dataset.setValue("BEAmount_", 0);
                dataset.setValue("AGAmount_", 0);
                dataset.setValue("ARAmount_", 0);
                dataset.setValue("FYAmount_", 0);
                dataset.setValue("AAAmount_", 0);
                dataset.setValue("ABAmount_", 0);
                dataset.setValue("BGAmount_", 0);
                dataset.setValue("APAmount_", 0);
                dataset.setValue("BAAmount_", 0);
                dataset.setValue("ADAmount_", 0);
                dataset.setValue("RAAmount_", 0);
                dataset.setValue("RBAmount_", 0);
                dataset.setValue("PAAmount_", 0);
                dataset.setValue("PBAmount_", 0);
                dataset.setValue("BorrowAmount_", 0);
                dataset.setValue("AppUser_", handle.getUserCode());
                dataset.setValue("AppDate_", new Datetime());
                dataset.setValue("UpdateKey_", Utils.newGuid());
            });
            cdsTotal.add("select * from %s where CorpNo_='%s' and TBDate_='%s'"
                    , "TodayTotal", handle.getCorpNo(), tbDate);
            // The query is opened after the delete, so it starts with no rows for this date and
            // the reports only append.
            cdsTotal.open();

            // All ten reports share the same record object and therefore append into the same
            // cdsTotal, in this fixed order.
            appendFrom(handle, tbDate, rec, TTodayBC.class);
            appendFrom(handle, tbDate, rec, TTodayBE.class);
            appendFrom(handle, tbDate, rec, TTodayAG.class);
            appendFrom(handle, tbDate, rec, TTodayAR.class);
            appendFrom(handle, tbDate, rec, TTodayAP.class);
            appendFrom(handle, tbDate, rec, TTodayAB.class);
            appendFrom(handle, tbDate, rec, TTodayBG.class);
            appendFrom(handle, tbDate, rec, TTodayBA.class);
            appendFrom(handle, tbDate, rec, TTodayAD.class);
            appendFrom(handle, tbDate, rec, TTodayFY.class);

            // Advances one day; for example, a three-day range makes three passes, each deleting
            // and rebuilding one date.
            dateFrom = new FastDate(dateFrom).inc(Datetime.DateType.Day, 1).getDate();
        }
        return new DataSet().setState(1);
    }

    private void appendFrom(IHandle handle, String tbDate, TTodayTotalRecord total, Class<?> AClass)
            throws WorkingException {
        TTodayBase obj;
        try {
            // Each class needs an accessible no-argument constructor and must extend TTodayBase; a
            // class that fails the cast throws ClassCastException, which the catch below does not
            // include.
            obj = (TTodayBase) AClass.getDeclaredConstructor().newInstance();
            obj.setSession(handle.getSession());
            obj.setTBDateFrom(tbDate);
            // The shared total record is assigned directly to the report's field before
            // executeAppend, which ties the report's output to cdsTotal.
            obj.cdsTotal = total;
            obj.executeAppend();
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException | NoSuchMethodException | SecurityException e) {
            // Reflection failures are rethrown as WorkingException carrying only the original
            // message.
            throw new WorkingException(e.getMessage());
        }
    }

    /**
     * Runs one SQL statement through a BatchScript bound to the caller's handle.
     */
    private static void ExecSQL(IHandle handle, String sql) {
        BatchScript bs = new BatchScript(handle);
        bs.add(sql);
        bs.exec();
    }
}
