/*
 * Print source for the AR reconciliation detail report. It reads a JSON request that was saved
 * earlier in a per-user memory buffer, keyed by the user code and the exportKey parameter. It then
 * marks the request for detail printing and runs the detailed-history finance service locally. The
 * result returned by that service becomes the print dataset.
 */
package com.sytenix.ar.reports;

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
public class PrinterTRptCRDetail implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow params) throws UserNotFindException, ServiceExecuteException {
        String printKey = params.getString("exportKey");
        DataSet dataSet = new DataSet();
        // The try-with-resources closes the buffer even if the service call throws.
        try (MemoryBuffer buff = new MemoryBuffer(
                SystemBuffer.User.ExportKey,
                new String[]{handle.getUserCode(), printKey})) {
            DataSet dataIn = new DataSet().setJson(buff.getString("data"));
            // The flag goes in the request head, so the service receives it together with the
            // saved filters.
            dataIn.head().setValue("printCRDetail", true);

            // elseThrow turns a failed service result into an exception, so a failure never
            // returns an empty dataset.
            dataSet = FinanceServices.TAppCusBook.GetARDetailedHistory.callLocal(handle, dataIn).elseThrow();
        }
        return dataSet;
    }

    @Override
    public String getRptClass() {
        return "TRptCRDetail";
    }

    @Override
    public String getRptName() {
        return Lang.as("应收对账明细");
    }
}
