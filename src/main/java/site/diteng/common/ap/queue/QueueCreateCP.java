package site.diteng.common.ap.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.StateMessage;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractDataRowQueue;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.ap.services.ApCreateCPBill;

/**
 * Makes the payable statement, later, for the document of the record (ApCreateCPBill of the ap module).
 */
@Component
@Description("生成应付对账单")
public class QueueCreateCP extends AbstractDataRowQueue {

    /** Queues the record; gives the message id. */
    public String append(IHandle handle, DataRow data) {
        return appendToLocal(handle, data);
    }

    @Override
    public StateMessage execute(IHandle handle, DataRow data, MessageProps props) throws Exception {
        ApplicationContext context = SpringBean.context();
        if (context == null || context.getBeanNamesForType(ApCreateCPBill.class).length == 0)
            return new StateMessage(false, Lang.as("应付对账单模组未启用"));
        var result = context.getBean(ApCreateCPBill.class).createCPBill(handle, data);
        return new StateMessage(!result.isFail(), result.message());
    }
}
