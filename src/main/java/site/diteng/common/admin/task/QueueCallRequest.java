package site.diteng.common.admin.task;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.queue.AbstractObjectQueue;
import cn.cerc.mis.queue.AsyncServiceData;
import cn.cerc.mis.queue.CustomMessageData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.my.utils.sender.MVDefaultSender;

/**
 * Runs a service later, in the background, as the user who asked for it, and tells him the outcome
 * by an in-app message.
 */
@Component
@Description("后台执行服务")
public class QueueCallRequest extends AbstractObjectQueue<QueueCallRequest.CallRequestData> {
    private static final Logger log = LoggerFactory.getLogger(QueueCallRequest.class);

    public static class CallRequestData extends CustomMessageData {
        private String service;
        private String subject;
        private String dataIn;

        public String getService() {
            return service;
        }

        public void setService(String service) {
            this.service = service;
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String getDataIn() {
            return dataIn;
        }

        public void setDataIn(String dataIn) {
            this.dataIn = dataIn;
        }

        @Override
        public boolean validate() {
            return !Utils.isEmpty(service);
        }
    }

    @Override
    public Class<CallRequestData> getClazz() {
        return CallRequestData.class;
    }

    /**
     * Queues the call described by the request, under the handle it was made with.
     */
    public void appendToLocal(AsyncServiceData request) {
        CallRequestData data = new CallRequestData();
        data.setService(request.getService().id());
        data.setSubject(request.getSubject());
        data.setDataIn(request.dataIn().json());
        this.appendToLocal(request, data);
    }

    @Override
    public boolean execute(IHandle handle, CallRequestData data, MessageProps props) {
        DataSet dataIn = new DataSet();
        if (!Utils.isEmpty(data.getDataIn()))
            dataIn.setJson(data.getDataIn());
        String subject = Utils.isEmpty(data.getSubject()) ? data.getService() : data.getSubject();
        String content;
        try {
            ServiceSign svr = new ServiceSign(data.getService()).callLocal(handle, dataIn);
            if (svr.isOk())
                content = String.format(Lang.as("%s 已执行完成。%s"), subject, Utils.isEmpty(svr.message()) ? "" : svr.message());
            else
                content = String.format(Lang.as("%s 执行失败：%s"), subject, svr.message());
        } catch (Exception e) {
            log.error("{} {}", data.getService(), e.getMessage(), e);
            content = String.format(Lang.as("%s 执行失败：%s"), subject, e.getMessage());
        }
        new MVDefaultSender(handle.getUserCode(), subject, content).send(handle);
        return true;
    }
}
