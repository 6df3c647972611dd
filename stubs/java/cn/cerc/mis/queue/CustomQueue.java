package cn.cerc.mis.queue;

import org.springframework.util.ClassUtils;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageData;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.db.queue.MessageStatus;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;

/**
 * A queue bean: messages sent to its topic (its bean name) are kept in the queue table {@code s_mis_queue}
 * (written through {@link SqlmqContainer}, alone or in message groups) and consumed by {@link QueueConsumers}
 * under a handle for the sender's corp and user.
 */
public abstract class CustomQueue {

    /** The topic: the bean name, i.e. the class's simple name. */
    public String getTopic() {
        return ClassUtils.getUserClass(getClass()).getSimpleName();
    }

    /** Seconds a long-running consumer of this queue may take (informative). */
    public int getSleep() {
        return 0;
    }

    /** Stores a waiting message for this queue on the sender's connection; gives the message id. */
    protected String send(IHandle handle, String body) {
        return SqlmqContainer.store(handle, toMessage(body), MessageStatus.Waiting).getMsgId();
    }

    /** A message for this queue, not stored (a message group stores it). */
    protected MessageData toMessage(String body) {
        return new MessageData(getTopic(), body);
    }

    /**
     * Consumes one message body; true when done, false (or an exception) marks the message failed, with the
     * text of {@link #getLastMessage()}.
     */
    public abstract boolean consume(IHandle handle, String body, MessageProps props) throws Exception;

    /** The failure text of the last {@link #consume} in this thread (empty when none). */
    public String getLastMessage() {
        return "";
    }

}
