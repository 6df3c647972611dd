/*
 * Supplies the remote printer with data for report class TRptCheckAR. getPrintData turns the
 * record into request data through exportData and calls the receivable summary service getARInfo2
 * locally.
 */
package com.sytenix.ar.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceExecuteException;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.sign.FinanceServices;

/**
 * 应收对账总单打印：应收账款汇总表的查询条件取自打印者的 exportKey 缓存
 */
@Component
public class PrinterTRptCheckAR implements IRemotePrinter {
    @Override
    public DataSet getPrintData(IHandle handle, DataRow record) throws ServiceExecuteException {
        // elseThrow raises ServiceExecuteException on a failed service result instead of returning
        // its data.
        return FinanceServices.TAppTranAR.getARInfo2.callLocal(handle, exportData(handle, record)).elseThrow();
    }

    @Override
    public String getRptClass() {
        return "TRptCheckAR";
    }

    @Override
    public String getRptName() {
        return Lang.as("应收对账总单");
    }
}
