/*
 * Each method fetches its service bean by class at call time and returns whatever that bean's
 * execute gives for the same handle and input. The class keeps no state of its own.
 */
package com.sytenix.ap.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

/**
 * 进项发票汇总表: the summary per supplier and its three drill-downs (added, invoiced, still open), each
 * handed to its entity service.
 */
@Component
public class SvrCheckCPInvoiceBase implements IService {

    /**
     * A DataException thrown by the delegate passes through unchanged; the same holds for the
     * three detail methods.
     */
    public DataSet search(IHandle handle, DataSet dataIn) throws DataException {
        return SpringBean.get(SvrCheckCPInvoiceSearch.class).execute(handle, dataIn);
    }

    public DataSet addDetail(IHandle handle, DataSet dataIn) throws DataException {
        return SpringBean.get(SvrCheckCPInvoiceAdd.class).execute(handle, dataIn);
    }

    public DataSet finishDetail(IHandle handle, DataSet dataIn) throws DataException {
        return SpringBean.get(SvrCheckCPInvoiceFinish.class).execute(handle, dataIn);
    }

    public DataSet endDetail(IHandle handle, DataSet dataIn) throws DataException {
        return SpringBean.get(SvrCheckCPInvoiceEnd.class).execute(handle, dataIn);
    }

}
