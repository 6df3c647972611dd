package cn.cerc.mis.queue;

import org.springframework.util.ClassUtils;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;

/**
 * A queue bean: messages sent to its topic (its bean name) are stored in the queue table
 * ({@link QueueStore}) and consumed by {@link QueueConsumers} under a handle for the sender's corp and user.
 */
public abstract class CustomQueue {

    /** The topic: the bean name, i.e. the class's simple name. */
    public String getTopic() {
        return ClassUtils.getUserClass(getClass()).getSimpleName();
    }

    /** Seconds to wait after a message of this queue failed before its next message is taken (0: none). */
    public int getSleep() {
        return 0;
    }

    /** Stores a message body for this queue; gives the message id. */
    protected String send(IHandle handle, String body) {
        return QueueStore.append(handle, getTopic(), body);
    }

    /** The queue-table row of a message for this queue, not stored (a message group stores it). */
    protected DataRow toMessage(IHandle handle, String body) {
        return QueueStore.newMessage(handle, getTopic(), body);
    }

    /**
     * Consumes one message body; true when done, false (or an exception) marks the message failed, with the
     * message given by {@link #getLastMessage()}.
     */
    public abstract boolean consume(IHandle handle, String body) throws Exception;

    /** The failure text of the last {@link #consume} (empty when none). */
    public String getLastMessage() {
        return "";
    }

}
