/*
 * Supplies print data for expense claims to the remote print framework. It passes only the
 * record's TBNo_ to SvrChargeReimbursed.getReportData, fetching that service from the Spring
 * context on each call. It reports the TRptTranER class, the localized 报销单 title and the
 * t_charge_reimbursed_h table.
 */
package com.sytenix.charge.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;

import org.springframework.stereotype.Component;

import com.sytenix.charge.services.SvrChargeReimbursed;

import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.UpdateReportPrintTimes;

/**
 * 报销单打印
 */
@Component
public class PrinterTRptTranER extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow record) throws DataException {
        String tbNo = record.getString("TBNo_");
        // No other field of the record is forwarded; the claim number alone selects the report
        // data.
        return SpringBean.get(SvrChargeReimbursed.class).getReportData(handle, DataRow.of("TBNo_", tbNo));
    }

    @Override
    public String getRptClass() {
        return "TRptTranER";
    }

    @Override
    public String getRptName() {
        return Lang.as("报销单");
    }

    @Override
    public String getTable() {
        return "t_charge_reimbursed_h";
    }
}
