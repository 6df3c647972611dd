/*
 * Loads report data for a payment document by its number and gives the printing framework its
 * report class, display name and table name.
 */
package com.sytenix.ap.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceExecuteException;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.UpdateReportPrintTimes;
import site.diteng.common.sign.FinanceServices;

@Component
public class PrinterTRptPaidAP extends UpdateReportPrintTimes implements IRemotePrinter {
    public DataSet getPrintData(IHandle handle, DataRow record) throws ServiceExecuteException {
        String tbNo = record.getString("TBNo_");
        DataRow headIn = new DataRow();
        headIn.setValue("TBNo_", tbNo);
        // TB_ sets the document type to AP for the shared report-data service. elseThrow turns a
        // failed call into an exception instead of returning partial data.
        headIn.setValue("TB_", TBType.AP.name());
        return FinanceServices.TAppTranAR.GetReportData1.callLocal(handle, headIn).elseThrow();
    }
    @Override
    public String getRptClass() {
        return "TRptPaidAP";
    }

    @Override
    public String getRptName() {
        return Lang.as("付款单");
    }

    @Override
    public String getTable() {
        return "APCashH";
    }
}
