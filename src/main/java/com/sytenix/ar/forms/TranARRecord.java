/*
 * Wraps one accounts-receivable transfer document: open loads its head and lines through the
 * download service. modify, delete and append rebuild the whole document in the save service's
 * input and recompute OriAmount_ from the line Amount_ values. updateStatus reuses the download
 * service object for a status change, so open must run first. The close method does nothing.
 */
package com.sytenix.ar.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.LocalService;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.sign.FinanceServices;

public class TranARRecord implements AutoCloseable {
    private DataSet dataSet = null;
    /**
     * svr1 is created in open and later repointed by updateStatus; it stays null until open is
     * called.
     */
    private LocalService svr1 = null;
    private LocalService svr2 = null;
    private AbstractForm owner = null;
    private String tbNo;
    private String message;

    // 初始化
    public TranARRecord(AbstractForm owner) {
        super();
        this.owner = owner;
        // The save service is created up front, so getMessage and dataSet() can use it even before
        // open.
        svr2 = new LocalService(this.owner, FinanceServices.TAppTranAR.save);
    }

    /**
     * A failed download throws a RuntimeException with the service message instead of returning an
     * empty set.
     */
    public DataSet open(String tbNo) {
        this.tbNo = tbNo;
        svr1 = new LocalService(this.owner, FinanceServices.TAppTranAR.download);
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec())
            throw new RuntimeException(svr1.message());
        dataSet = svr1.dataOut();
        return dataSet;
    }

    /**
     * Sends every current line with the loaded head, and OriAmount_ is recomputed from scratch as
     * the sum of Amount_.
     */
    public boolean modify() {
        // 使用当前主档信息
        svr2.dataIn().head().copyValues(dataSet.head());
        double oriAmount = 0;
        dataSet.first();
        while (dataSet.fetch()) {
            svr2.dataIn().append();
            svr2.dataIn().copyRecord(dataSet.current());
            oriAmount = oriAmount + dataSet.getDouble("Amount_");
        }
        svr2.dataIn().head().setValue("OriAmount_", oriAmount);
        return svr2.exec();
    }

    // 删除明细
    public boolean delete(String it) {
        // 使用当前主档信息
        svr2.dataIn().head().copyValues(dataSet.head());
        // Starts from the stored head total and subtracts only the removed lines, unlike modify
        // and append, which add up from zero.
        double oriAmount = dataSet.head().getDouble("OriAmount_");
        dataSet.first();
        int NO = 0;
        while (dataSet.fetch()) {
            if (dataSet.getString("It_").equals(it)) {
                oriAmount = oriAmount - dataSet.getDouble("Amount_");
                continue;
            }
            svr2.dataIn().append();
            svr2.dataIn().copyRecord(dataSet.current());
            NO++;
            svr2.dataIn().setValue("It_", NO);
        }
        svr2.dataIn().head().setValue("OriAmount_", oriAmount);
        return svr2.exec();
    }

    public boolean append() {
        // 使用当前主档信息
        svr2.dataIn().head().copyValues(dataSet.head());
        double oriAmount = 0;
        dataSet.first();
        while (dataSet.fetch()) {
            svr2.dataIn().append();
            svr2.dataIn().copyRecord(dataSet.current());
            // Line numbers follow record positions, so the lines are sent as 1, 2, 3 in order.
            svr2.dataIn().setValue("It_", dataSet.recNo());
            oriAmount = oriAmount + dataSet.getDouble("Amount_");
        }
        svr2.dataIn().head().setValue("OriAmount_", oriAmount);
        boolean result = svr2.exec();
        if (!result)
            setMessage(svr2.message());
        else {
            // On success the saved head replaces the local one and the returned lines are appended
            // to the local set.
            dataSet.head().copyValues(svr2.dataOut().head());
            dataSet.appendDataSet(svr2.dataOut());
        }
        return result;
    }

    private void setMessage(String message) {
        this.message = message;
    }

    /**
     * Depends on svr1 from open; called before open, svr1 is still null.
     */
    public boolean updateStatus(TBStatusEnum status) {
        svr1.setService(FinanceServices.TAppTranAR.update_status.id());
        svr1.dataIn().head().setValue("Status_", status);
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        boolean result = svr1.exec();
        this.message = svr1.message();
        return result;
    }

    public String getMessage() {
        // Falls back to the save service's message when no message was recorded, including after a
        // save that succeeded.
        return message != null ? message : svr2.message();
    }

    @Override
    public void close() {

    }

    /**
     * Before open, this returns the save service's output set and keeps it as the document's data
     * set.
     */
    public DataSet dataSet() {
        if (this.dataSet == null) {
            dataSet = svr2.dataOut();
        }
        return dataSet;
    }

}
