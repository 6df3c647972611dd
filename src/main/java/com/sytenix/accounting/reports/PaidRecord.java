/*
 * Wraps the TAppTranFY service for one bill of type tb. open downloads the bill into the dataSet
 * field, callers edit that set, and the write calls send it, or for status only its head's TBNo_,
 * back to the service. Each failure's message is kept for getMessage. open must run first, since
 * every write reads the set it loaded.
 */
package com.sytenix.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;

import site.diteng.common.sign.FinanceServices;

/**
 * 一张账款调整单（单别 tb，如 RA/RB/PA/PB）：open 读出单头与单身，改好后 modify 保存、append 加入新单身、
 * updateStatus 改变状态，都经单据服务；失败时 getMessage 给出原因
 */
public class PaidRecord implements AutoCloseable {
    private final IHandle handle;
    private final String tb;
    private DataSet dataSet = new DataSet();
    private String message = "";

    public PaidRecord(IHandle handle, String tb) {
        this.handle = handle;
        this.tb = tb;
    }

    public DataSet open(String tbNo) {
        ServiceSign sign = FinanceServices.TAppTranFY.download.callLocal(handle, DataRow.of("TBNo_", tbNo, "TB_", tb));
        // On failure an empty set is kept, so the date loop below finds no value to convert.
        dataSet = sign.isOk() ? sign.dataOut() : new DataSet();
        for (String field : new String[] { "TBDate_", "DueDate_" }) // modify takes the dates as yyyy-MM-dd
            if (dataSet.head().hasValue(field))
                dataSet.head().setValue(field, dataSet.head().getFastDate(field).getDate());
        if (sign.isFail())
            message = sign.message();
        return dataSet;
    }

    public boolean modify() {
        return done(FinanceServices.TAppTranFY.modify.callLocal(handle, dataSet));
    }

    public boolean append() {
        return done(FinanceServices.TAppTranFY.modify.callLocal(handle, dataSet));
    }

    public boolean updateStatus(int status) {
        return done(FinanceServices.TAppTranFY.update_status.callLocal(handle,
                DataRow.of("TBNo_", dataSet.head().getString("TBNo_"), "TB_", tb, "Status_", status)));
    }

    /**
     * Keeps the failure message for getMessage; a success leaves any earlier message in place.
     */
    private boolean done(ServiceSign sign) {
        if (sign.isFail()) {
            message = sign.message();
            return false;
        }
        return true;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void close() {
    }
}
