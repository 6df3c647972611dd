/*
 * Queues the head of a source document; on consumption it creates its AR statement through the
 * ArCreateCRBill bean and reports the result as a state message.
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

import site.diteng.common.ar.services.ArCreateCRBill;

/**
 * 随单生成应收对账单: the source document's head goes into the queue and the consumer hands it to {@link ArCreateCRBill}.
 */
@Component
public class QueueCreateCR extends AbstractDataRowQueue {

    /**
     * Hands the row to the base class's appendToLocal and returns what that call gives back.
     */
    public String append(IHandle handle, DataRow data) {
        return super.appendToLocal(handle, data);
    }

    @Override
    public StateMessage execute(IHandle handle, DataRow data, MessageProps props) throws Exception {
        DataSet dataOut = SpringBean.get(ArCreateCRBill.class).createCRBill(handle, data);
        // A null result counts as success with an empty message; otherwise success needs a state
        // above zero.
        boolean ok = dataOut == null || dataOut.state() > 0;
        return new StateMessage(ok, dataOut == null ? "" : dataOut.message());
    }

}
