/*
 * Print source for a receipt. It looks up report data for the given TBNo_, with the type fixed to
 * AR, then copies that data into a fresh dataset. It reports ARCashH as its table name.
 */
package com.sytenix.ar.reports;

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

/**
 * 收款单打印
 */
@Component
public class PrinterTRptPaidAR extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow record) throws ServiceExecuteException {
        DataSet dataSet = new DataSet();
        String tbNo = record.getString("TBNo_");

        DataSet dataOut =null;
            // TB_ is always AR here, whatever the caller's record holds. Only TBNo_ is taken from
            // the record.
            dataOut = FinanceServices.TAppTranAR.GetReportData1.callLocal(handle, DataRow.of("TBNo_", tbNo,"TB_", TBType.AR.name())).elseThrow();

        // Copies the head fields first, then appends the data rows, so the returned dataset
        // carries both.
        dataSet.head().copyValues(dataOut.head());
        dataSet.appendDataSet(dataOut);
        return dataSet;
    }

    @Override
    public String getRptClass() {
        return "TRptPaidAR";
    }

    @Override
    public String getRptName() {
        return Lang.as("收款单");
    }

    @Override
    public String getTable() {
        return "ARCashH";
    }
}
