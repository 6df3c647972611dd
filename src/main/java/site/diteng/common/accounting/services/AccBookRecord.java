/*
 * Wraps one local call to the book's append service around a DataSet the caller fills, keeping the
 * failure message for getMessage.
 */
package site.diteng.common.accounting.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;

import site.diteng.common.sign.FinanceServices;

/**
 * 新增一张会计凭证：填好 dataSet 的单头（与单身）后 append，由凭证服务编号存档，单头取回新单号 TBNo_
 */
public class AccBookRecord implements AutoCloseable {
    public final DataSet dataSet = new DataSet();
    private final IHandle handle;
    private String message = "";

    public AccBookRecord(IHandle handle) {
        this.handle = handle;
    }

    public boolean append() {
        ServiceSign sign = FinanceServices.TAppAccBook.append.callLocal(handle, dataSet);
        if (sign.isFail()) {
            message = sign.message();
            return false;
        }
        // On success the service's output head values, such as the new TBNo_, are copied onto the
        // input head; on failure dataSet is left as it was.
        dataSet.head().copyValues(sign.dataOut().head());
        return true;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void close() {
    }
}
