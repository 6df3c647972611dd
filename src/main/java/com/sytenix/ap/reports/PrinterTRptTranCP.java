/*
 * Fetches print data for a payable reconciliation statement by its document number, and gives the
 * printing framework its class name, title and table name.
 */
package com.sytenix.ap.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceExecuteException;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.UpdateReportPrintTimes;
import site.diteng.common.sign.FinanceServices;

@Component
public class PrinterTRptTranCP extends UpdateReportPrintTimes implements IRemotePrinter {
    public DataSet getPrintData(IHandle handle, DataRow record) throws ServiceExecuteException {
        String tbNo = record.getString("TBNo_");
        // Only TBNo_ is sent to the service. elseThrow raises an exception when the call does not
        // succeed.
        return FinanceServices.SvrTranCPBill.getReportData.callLocal(handle, DataRow.of("TBNo_", tbNo)).elseThrow();
    }

    @Override
    public String getRptClass() {
        return "TRptTranCP";
    }

    @Override
    public String getRptName() {
        return Lang.as("应付对账单");
    }

    @Override
    public String getTable() {
        return "cpbillh";
    }
}
