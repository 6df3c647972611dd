package com.sytenix.ap.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.LocalService;

import site.diteng.common.sign.FinanceServices;

/**
 * Holds one payment slip (付款单) loaded through the download service and writes it back through the
 * save service. close releases nothing.
 */
public class TranAPRecord implements AutoCloseable {
    private DataSet dataSet = null;
    private LocalService svr1 = null;
    private LocalService svr2 = null;
    private IHandle owner = null;
    private String message;

    public TranAPRecord(IHandle owner) {
        super();
        this.owner = owner;
        svr2 = new LocalService(this.owner, FinanceServices.TAppTranAP.save);
    }

    /**
     * Loads the slip; must be called before delete. A failed download throws a RuntimeException carrying
     * the service message.
     */
    public DataSet open(String tbNo) {
        svr1 = new LocalService(this.owner, FinanceServices.TAppTranAP.download);
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec())
            throw new RuntimeException(svr1.message());
        dataSet = svr1.dataOut();
        return dataSet;
    }

    // 删除明细
    public boolean delete(String it) {
        svr2 = new LocalService(this.owner, FinanceServices.TAppTranAP.save);
        svr2.dataIn().head().copyValues(dataSet.head());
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
        boolean result = svr2.exec();
        if (!result)
            this.message = svr2.message();
        else
            dataSet = svr2.dataIn();
        return result;
    }

    /** Saves the held slip as a new one; the saved head (with its TBNo_) replaces the held head. */
    public boolean append() {
        DataSet ds = getDataSet2();
        svr2 = new LocalService(this.owner, FinanceServices.TAppTranAP.save);
        svr2.dataIn().head().copyValues(ds.head());
        double oriAmount = 0;
        ds.first();
        while (ds.fetch()) {
            svr2.dataIn().append();
            svr2.dataIn().copyRecord(ds.current());
            svr2.dataIn().setValue("It_", ds.recNo());
            oriAmount = oriAmount + ds.getDouble("Amount_");
        }
        svr2.dataIn().head().setValue("OriAmount_", oriAmount);
        boolean result = svr2.exec();
        if (!result)
            this.message = svr2.message();
        else
            ds.head().copyValues(svr2.dataOut().head());
        return result;
    }

    public String getMessage() {
        return message != null ? message : svr2.message();
    }

    /** The held slip: the loaded one, or a new empty one to fill before append. */
    public DataSet getDataSet2() {
        if (this.dataSet == null)
            dataSet = new DataSet();
        return dataSet;
    }

    @Override
    public void close() {

    }

}
