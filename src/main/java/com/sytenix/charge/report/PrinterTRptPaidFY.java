/*
 * Supplies print data for expense documents to the remote print framework. Given the selected
 * record's TBNo_ and TB_, it runs FinanceServices TAppAccType2.getDetailData locally and returns
 * the detail data set. It reports the TRptPaidFY class, the localized name 费用单 and the APDeptH
 * table.
 */
package com.sytenix.charge.report;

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
 * 费用单打印（费用单、转账单及调整单共用）
 */
@Component
public class PrinterTRptPaidFY extends UpdateReportPrintTimes implements IRemotePrinter {

    /**
     * A failed call surfaces through elseThrow, which is why the method declares
     * ServiceExecuteException.
     */
    @Override
    public DataSet getPrintData(IHandle handle, DataRow record) throws ServiceExecuteException {
        String tbNo = record.getString("TBNo_");
        // TB_ names the document type (FY, BM, ...) that the number is read as.
        return FinanceServices.TAppAccType2.getDetailData
                .callLocal(handle, DataRow.of("TBNo_", tbNo, "FTB_", record.getString("TB_"))).elseThrow();
    }

    @Override
    public String getRptClass() {
        return "TRptPaidFY";
    }

    @Override
    public String getRptName() {
        return Lang.as("费用单");
    }

    @Override
    public String getTable() {
        return "APDeptH";
    }
}
