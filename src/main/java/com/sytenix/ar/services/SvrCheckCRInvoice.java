/*
 * Entry points of the output invoice summary service. Each method hands the handle and the
 * incoming data set to its own handler, taken from Spring on each call, and returns that handler's
 * data set unchanged.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

/**
 * 销项发票汇总表: the summary per customer and its three drill-downs (added, invoiced, still open), each
 * handed to its entity service.
 */
@Component
public class SvrCheckCRInvoice implements IService {

    public DataSet search(IHandle handle, DataSet dataIn) throws DataException {
        return SpringBean.get(SvrCheckCRInvoiceSearch.class).execute(handle, dataIn);
    }

    public DataSet addDetail(IHandle handle, DataSet dataIn) throws DataException {
        return SpringBean.get(SvrCheckCRInvoiceAdd.class).execute(handle, dataIn);
    }

    public DataSet finishDetail(IHandle handle, DataSet dataIn) throws DataException {
        return SpringBean.get(SvrCheckCRInvoiceFinish.class).execute(handle, dataIn);
    }

    public DataSet endDetail(IHandle handle, DataSet dataIn) throws DataException {
        return SpringBean.get(SvrCheckCRInvoiceEnd.class).execute(handle, dataIn);
    }

}
