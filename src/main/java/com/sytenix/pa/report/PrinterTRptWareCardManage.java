/*
 * Builds the print data for the asset card report. It splits the request head's TBNo_ key into an
 * asset number and a year-month, sends both to the finance service's card report call, and returns
 * the result under a head that carries the caller's corp number. The other overrides return fixed
 * report class, name and table identifiers.
 */
package com.sytenix.pa.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.UpdateReportPrintTimes;
import site.diteng.common.sign.FinanceServices;

@Component
public class PrinterTRptWareCardManage extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow head) throws UserNotFindException {

        DataSet dataSet = new DataSet();

        // TBNo_ must hold at least one backtick. For "X`Y", assetNo is "X" and yearMonth is "Y".
        // With no backtick, index 1 throws ArrayIndexOutOfBoundsException, and any segments after
        // the second are ignored.
        String tbNo = head.getString("TBNo_");

        String assetNo = tbNo.split("`")[0];
        String yearMonth = tbNo.split("`")[1];

        DataSet dataOut = FinanceServices.SvrWareInfo.downloadCardManageReport.callLocal(handle,
                DataRow.of("AssetNo_", assetNo, "YearMonth", yearMonth)
        ).dataOut();
        // A failed service call turns into an unchecked exception carrying the service message, so
        // no partial data set is printed.
        if (dataOut.isFail())
            throw new RuntimeException(dataOut.message());

        dataSet.head().setValue("CorpNo_", handle.getCorpNo());
        dataSet.appendDataSet(dataOut);

        return dataSet;
    }

    @Override
    public String getRptClass() {
        return "TRptWareCardManage";
    }

    @Override
    public String getRptName() {
        return Lang.as("资产卡片");
    }

    @Override
    public String getTable() {
        return "ware_info";
    }
}
