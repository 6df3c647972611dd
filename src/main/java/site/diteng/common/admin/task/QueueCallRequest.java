/*
 * Background queue consumer that runs a named service in-process under the handle it is given,
 * then sends that handle's user an in-app message reporting success or failure.
 */
package site.diteng.common.admin.task;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.queue.AbstractObjectQueue;
import cn.cerc.mis.queue.AsyncServiceData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.my.utils.sender.MVDefaultSender;

/**
 * Runs a service later, in the background, as the user who asked for it (appendToLocal of the
 * request), and tells him the outcome by an in-app message.
 */
@Component
@Description("后台执行服务")
public class QueueCallRequest extends AbstractObjectQueue<AsyncServiceData> {
    private static final Logger log = LoggerFactory.getLogger(QueueCallRequest.class);

    @Override
    public Class<AsyncServiceData> getClazz() {
        return AsyncServiceData.class;
    }

    @Override
    public boolean execute(IHandle handle, AsyncServiceData data, MessageProps props) {
        // Uses the service code as the subject when no subject was supplied, so every message has
        // a title.
        String subject = Utils.isEmpty(data.getSubject()) ? data.getService() : data.getSubject();
        String content;
        try {
            ServiceSign svr = new ServiceSign(data.getService()).callLocal(handle, data.dataIn());
            // On success, the service's own message is appended only when it is non-empty.
            if (svr.isOk())
                content = String.format(Lang.as("%s 已执行完成。%s"), subject,
                        Utils.isEmpty(svr.message()) ? "" : svr.message());
            else
                content = String.format(Lang.as("%s 执行失败：%s"), subject, svr.message());
        } catch (Exception e) {
            // Exceptions are logged with their stack trace and turned into a failure message, so
            // the user is notified either way.
            log.error("{} {}", data.getService(), e.getMessage(), e);
            content = String.format(Lang.as("%s 执行失败：%s"), subject, e.getMessage());
        }
        new MVDefaultSender(handle.getUserCode(), subject, content).send(handle);
        // Returns true on every path, including failures, so the outcome reaches the user only
        // through the message.
        return true;
    }
}
