/*
 * Recalculates monthly input-invoice totals per supplier and carries last month's closing amounts
 * forward. calHistoryCPIV works like the AP recalculation but takes the handle and request data as
 * arguments, uses only purchase-bill lines and invoice headers as sources, and writes into
 * CPIVTaskAmountBook. carryForwardCPIV inserts into t_invoice_month_amount the CP rows the current
 * month does not yet have. Both methods return true once they finish.
 */
package com.sytenix.ap.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.ap.services.book.APInvoiceH;
import com.sytenix.ap.services.book.CPBillB;
import com.sytenix.ap.services.book.CPIVTaskAmountBook;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.ResetManager;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;

/**
 * 处理进项发票统计
 */
@Component
@Scope("prototype")
@LastModified(name = "王五", date = "2023-11-03")
public class TAppTaskTranCPIV implements IService {
    private static final Logger log = LoggerFactory.getLogger(TAppTaskTranCPIV.class);

    /**
     * Throws when YM is empty or when no initial month is configured; unlike the AP version, a
     * missing initial month is an error rather than a silent success.
     */
    public boolean calHistoryCPIV(IHandle handle, DataSet dataIn) throws Exception {
        DataRow headIn = dataIn.head();
        String ym = headIn.getString("YM");
        DataValidateException.stopRun(Lang.as("回算年月不允许为空"), Utils.isEmpty(ym));

        // 一些参数设置 YYYYMM
        String initYM = AccInitYearMonth.getYearMonth(handle);
        DataValidateException.stopRun(Lang.as("期初年月不允许为空"), Utils.isEmpty(initYM));

        // YYYYMM values are compared as integers, so a start of 202301 with an initial month of
        // 202306 begins the recalculation at 202306.
        if (Integer.parseInt(ym) < Integer.parseInt(initYM)) {
            ym = initYM;
        }

        // No initial month is passed to this manager; only the date range, the two sources and the
        // book are set before execute().
        ResetManager bm = new ResetManager(handle);
        // 确定要追算的日期范围
        bm.setDateRange(new Datetime(ym), new Datetime(), true);
        // #############添加数据源###############
        bm.addSource(new CPBillB());
        // Each APInvoiceH row emits both an APAmountData and a CPIVAmountData record, so the same
        // invoice source appears in the AP and the invoice recalculations.
        bm.addSource(new APInvoiceH());
        // #############添加书记结果###############
        bm.addBook(new CPIVTaskAmountBook());

        // 开始执行
        bm.execute();
        String str = Lang.as("进项发票汇总回算执行成功");
        // Appends the success message to the three-month history log for the given handle.
        HistoryLevel.Month3.append(handle, str);
        return true;
    }

    // 将上月期末数额结转为本月期初数额
    public boolean carryForwardCPIV(IHandle handle, DataSet dataIn) {
        // The new row takes the prior month's end_amount_ as both its init and end amounts, with
        // add and finish amounts zero.
        log.debug("正在处理corpNo: {}", handle.getCorpNo());
        // Months come from the current date through Datetime, so the prior month crosses the year
        // boundary correctly.
        String proirMonth = new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth();
        String yearMonth = new Datetime().getYearMonth();
        BatchScript bs = new BatchScript(handle);
        bs.add("insert into %s(corp_no_,ym_,tb_,obj_code_,", "t_invoice_month_amount");
        bs.add("init_amount_,add_amount_,finish_amount_,end_amount_)");
        bs.add("select corp_no_,%s,'%s',obj_code_,end_amount_,0,0,end_amount_", yearMonth, TBType.CP.name());
        bs.add("from %s t ", "t_invoice_month_amount");
        bs.add("where t.corp_no_='%s' and t.ym_=%s and t.tb_='%s'", handle.getCorpNo(), proirMonth, TBType.CP.name());
        // The existence check has no currency column and is keyed on company, type CP, object code
        // and month, so it matches the table's columns and makes reruns insert nothing twice.
        bs.add("and not exists(select * from %s ", "t_invoice_month_amount");
        bs.add("where corp_no_='%s' and tb_='%s' and obj_code_=t.obj_code_ and ym_=%s)", handle.getCorpNo(), TBType.CP.name(), yearMonth);
        bs.exec();

        return true;
    }

}
