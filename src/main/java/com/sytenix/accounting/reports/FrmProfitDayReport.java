/*
 * Exports two A4 profit-day reports as PDF, driven by request parameters. Each export method reads
 * the service name, an export key and an optional report header from the request. It rebuilds the
 * service input from the user's export buffer and calls that service locally. On success it stamps
 * the output head with the query date, company name, printing user and print date, then hands it
 * to its report writer. On failure it writes the service message as a PDF instead, and execute
 * returns no page of its own.
 */
package com.sytenix.accounting.reports;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;

import com.itextpdf.text.DocumentException;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.my.forms.ui.CustomForm;

@Component
@Scope("prototype")
public class FrmProfitDayReport extends CustomForm {
    /**
     * Used only to turn the current user code into the display name printed as PrintUser_.
     */
    @Autowired
    private UserList userList;

    @Override
    public IPage execute() throws Exception {
        return null;
    }

    /**
     * Uses the 01 A4 layout; the steps match exportProfitDay02_A4 and only the report writer class
     * differs.
     */
    public void exportProfitDay01_A4() throws DocumentException, IOException, ServiceExecuteException {
        String service = getRequest().getParameter("service");
        String exportKey = getRequest().getParameter("exportKey");
        String reportRptHead = getRequest().getParameter("reportRptHead");

        DataSet dataIn = new DataSet();
        // The buffer is keyed by the current user code plus the request's export key, so the
        // stored query input is looked up per user; try-with-resources closes it before the
        // service call.
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, new String[]{getUserCode(), exportKey})) {
            dataIn.setJson(buff.getString("data"));
        }
        // The query date is taken from the input head before the call and written onto the output
        // head afterwards, so the report shows the date that was queried.
        String tbDate = dataIn.head().getFastDate("TBDate_").getDate();

        ServiceSign svr = new ServiceSign(service).callLocal(this, dataIn);
        if (svr.isOk()) {
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("TBDate_", tbDate);
            // A missing or empty reportRptHead falls back to the company name from ReportOptions;
            // any other value is printed as given.
            if (Utils.isEmpty(reportRptHead)) {
                ReportOptions app = new ReportOptions(this);
                dataOut.head().setValue("CorpName_", app.getCorpName());
            } else {
                dataOut.head().setValue("CorpName_", reportRptHead);
            }
            dataOut.head().setValue("PrintUser_", userList.getName(this.getUserCode()));
            dataOut.head().setValue("PrintDate_", new FastDate());
            ProfitDay01_A4_Report export = new ProfitDay01_A4_Report(getResponse());
            export.export(dataOut);
        } else {
            // The failure path still answers with a PDF, holding the service message instead of
            // report rows.
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Uses the 02 A4 layout; the flow matches exportProfitDay01_A4 step for step.
     */
    public void exportProfitDay02_A4() throws DocumentException, IOException, ServiceExecuteException {
        String service = getRequest().getParameter("service");
        String exportKey = getRequest().getParameter("exportKey");
        String reportRptHead = getRequest().getParameter("reportRptHead");

        DataSet dataIn = new DataSet();
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, new String[]{getUserCode(), exportKey})) {
            dataIn.setJson(buff.getString("data"));
        }
        String tbDate = dataIn.head().getFastDate("TBDate_").getDate();

        ServiceSign svr = new ServiceSign(service).callLocal(this, dataIn);
        if (svr.isOk()) {
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("TBDate_", tbDate);
            if (Utils.isEmpty(reportRptHead)) {
                ReportOptions app = new ReportOptions(this);
                dataOut.head().setValue("CorpName_", app.getCorpName());
            } else {
                dataOut.head().setValue("CorpName_", reportRptHead);
            }
            dataOut.head().setValue("PrintUser_", userList.getName(this.getUserCode()));
            dataOut.head().setValue("PrintDate_", new FastDate());
            ProfitDay02_A4_Report export = new ProfitDay02_A4_Report(getResponse());
            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Function dispatch is left entirely to the base form's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
