/*
 * Supplies the daily business report to remote printing: getPrintData passes the print head
 * through exportData, sends the result to the local TAppTodayTotal.Download service and returns
 * the dataset it gives back, while getRptClass and getRptName give the report's key and translated
 * title.
 */
package com.sytenix.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceExecuteException;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.sign.FinanceServices;

/**
 * 每日营业报表打印：营业统计分析的查询条件取自打印者的 exportKey 缓存
 */
@Component
public class PrinterTRptProfitDay implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow head) throws ServiceExecuteException {
        // A failed service call surfaces as the declared ServiceExecuteException through
        // elseThrow.
        return FinanceServices.TAppTodayTotal.Download.callLocal(handle, exportData(handle, head)).elseThrow();
    }

    @Override
    public String getRptClass() {
        return "TRptProfitDay";
    }

    @Override
    public String getRptName() {
        return Lang.as("每日营业报表");
    }
}
