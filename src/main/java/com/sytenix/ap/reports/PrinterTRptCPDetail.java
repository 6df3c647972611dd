/*
 * Supplies print data for the payable reconciliation detail report. It reads the user's buffered
 * export query and runs the detailed-history service on it. The report class and display name are
 * returned for the remote printing framework.
 */
package com.sytenix.ap.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.sign.FinanceServices;

@Component
public class PrinterTRptCPDetail implements IRemotePrinter {
    @Override
    public DataSet getPrintData(IHandle handle, DataRow record) throws UserNotFindException, ServiceExecuteException {
        String exportKey = record.getString("exportKey");
        DataSet dataSet = new DataSet();
        // The buffer is keyed by the user code and the exportKey from the request record, and
        // try-with-resources closes it. Its data entry holds the query as JSON.
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey,
                handle.getUserCode(), exportKey)) {
            DataSet dataIn = new DataSet().setJson(buff.getString("data"));
            // Flags the query for print output before it goes to the service. elseThrow raises an
            // exception when the call fails, so the empty DataSet created above is only returned
            // if no exception occurs.
            dataIn.head().setValue("printCRDetail", true);
            dataSet = FinanceServices.TAppSupBook.GetAPDetailedHistory.callLocal(handle,
                    dataIn).elseThrow();
        }
        return dataSet;
    }

    @Override
    public String getRptClass() {
        return "TRptCPDetail";
    }

    @Override
    public String getRptName() {
        return Lang.as("应付对账明细");
    }
}
