/*
 * Queues the head of a source document whose AR statement is to be cancelled; on consumption it
 * runs the cancellation through the ArCancelCRBill bean and turns the result into the queue's
 * state message.
 */
package site.diteng.common.ar.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.StateMessage;
import cn.cerc.db.core.Variant;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractDataRowQueue;

import org.springframework.stereotype.Component;

import site.diteng.common.ar.services.ArCancelCRBill;
import site.diteng.common.ar.services.ArCancelCRBillRRecord;

/**
 * 作废来源单据的应收对账单: the source document's head goes into the queue and the consumer hands it to {@link ArCancelCRBill}.
 */
@Component
public class QueueCancelCR extends AbstractDataRowQueue {

    /**
     * Hands the row to the base class's appendToLocal and returns what that call gives back.
     */
    public String append(IHandle handle, DataRow data) {
        return super.appendToLocal(handle, data);
    }

    @Override
    public StateMessage execute(IHandle handle, DataRow data, MessageProps props) throws Exception {
        // A fresh Variant receives the statement number, which is not read afterwards.
        DataSet dataOut = SpringBean.get(ArCancelCRBill.class).cancelCRBill(handle, new ArCancelCRBillRRecord(data), new Variant());
        // A null result counts as success; otherwise only a state above zero succeeds.
        boolean ok = dataOut == null || dataOut.state() > 0;
        return new StateMessage(ok, dataOut == null ? "" : dataOut.message());
    }

}
