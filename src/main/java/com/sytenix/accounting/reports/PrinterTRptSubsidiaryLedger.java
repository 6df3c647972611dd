/*
 * Supplies print data for the subsidiary ledger. It restores the JSON snapshot kept in the user's
 * export buffer under exportKey and runs the SvrSubsidiaryLedger search service with that
 * snapshot's head row as the query. The other methods return the class key and translated name.
 */
package com.sytenix.accounting.reports;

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
public class PrinterTRptSubsidiaryLedger implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow head) throws UserNotFindException, ServiceExecuteException {
        String exportKey = head.getString("exportKey");
        String json;
        // The lookup is scoped to the current user code together with the export key. The buffer
        // is closed before parsing.
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey,
                new String[]{handle.getUserCode(), exportKey})) {
            json = buff.getString("data");
        }
        DataSet tmp = new DataSet();
        tmp.setJson(json);
        // Only the head row becomes the query, and a failed result is raised through elseThrow.
        return FinanceServices.SvrSubsidiaryLedger.search.callLocal(handle, tmp.head()).elseThrow();
    }

    @Override
    public String getRptClass() {
        return "TRptSubsidiaryLedger";
    }

    @Override
    public String getRptName() {
        return Lang.as("明细帐");
    }
}
