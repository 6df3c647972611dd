/*
 * Queues the head of a cancelled source document; on consumption it runs the ArCancelHistorySource
 * bean on it and reports the result as a state message.
 */
package site.diteng.common.ar.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.StateMessage;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractDataRowQueue;

import org.springframework.stereotype.Component;

import site.diteng.common.ar.services.ArCancelHistorySource;
import site.diteng.common.ar.services.ArCancelHistorySourceRecord;

/**
 * 撤销历史结转对账单的来源单据: the source document's head goes into the queue and the consumer hands it to {@link ArCancelHistorySource}.
 */
@Component
public class QueueCancelHistoryCR extends AbstractDataRowQueue {

    /**
     * Hands the row to the base class's appendToLocal and returns what that call gives back.
     */
    public String append(IHandle handle, DataRow data) {
        return super.appendToLocal(handle, data);
    }

    @Override
    public StateMessage execute(IHandle handle, DataRow data, MessageProps props) throws Exception {
        // The head row is wrapped in ArCancelHistorySourceRecord, which copies only the fields
        // that service reads.
        DataSet dataOut = SpringBean.get(ArCancelHistorySource.class).cancelHistorySource(handle, new ArCancelHistorySourceRecord(data));
        // A null result counts as success with an empty message; otherwise a state of 0 or below
        // is a failure carrying the service's message.
        boolean ok = dataOut == null || dataOut.state() > 0;
        return new StateMessage(ok, dataOut == null ? "" : dataOut.message());
    }

}
