/*
 * Print source for the AR reconciliation statement. It passes the record's TBNo_ to the CR bill
 * report service and returns that result unchanged. It reports crbillh as its table name.
 */
package com.sytenix.ar.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceExecuteException;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.UpdateReportPrintTimes;
import site.diteng.common.sign.FinanceServices;

/**
 * 应收对账单打印
 */
@Component
public class PrinterTRptTranCR extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow record) throws ServiceExecuteException {
        String tbNo = record.getString("TBNo_");

        // Only TBNo_ is forwarded. elseThrow raises an exception when the service fails, instead
        // of returning an empty result.
        return FinanceServices.SvrTranCRBill.getReportData.callLocal(handle, DataRow.of("TBNo_", tbNo)).elseThrow();
    }

    @Override
    public String getRptClass() {
        return "TRptTranCR";
    }

    @Override
    public String getRptName() {
        return Lang.as("应收对账单");
    }

    @Override
    public String getTable() {
        return "crbillh";
    }
}
