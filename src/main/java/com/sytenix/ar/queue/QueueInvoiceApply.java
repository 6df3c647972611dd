/*
 * Queue that updates the application status of invoice requests. append publishes a row as a
 * single-item group and returns its message id, and execute hands each row to the local
 * updateApplyStatus service.
 */
package com.sytenix.ar.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.StateMessage;
import cn.cerc.db.queue.MessageData;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.db.queue.rabbitmq.SimpleGroup;
import cn.cerc.mis.queue.AbstractDataRowQueue;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.sign.FinanceServices;

@Component
@Description("更新发票的申请状态队列")
public class QueueInvoiceApply extends AbstractDataRowQueue {

    public String append(IHandle handle, DataRow data) {
        SimpleGroup group = new SimpleGroup(handle);
        // The row is wrapped by getToLocal before it is added, and the group is started only after
        // the item is in it.
        MessageData result = group.addItem(super.getToLocal(handle, data));
        group.start();
        return result.getMsgId();
    }

    @Override
    public StateMessage execute(IHandle handle, DataRow data, MessageProps props) {
        DataSet dataOut = FinanceServices.SvrCRInvoiceApply.updateApplyStatus.callLocal(handle, data).dataOut();
        // The message counts as successful only when the service state is above zero, and the
        // service message is passed on either way.
        return new StateMessage(dataOut.state() > 0, dataOut.message());
    }

}
