package cn.cerc.db.queue.rabbitmq;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageData;
import cn.cerc.db.queue.MessageStatus;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;

/** Messages sent together, without order between them; held until {@link #start()}. */
public class SimpleGroup {
    private final IHandle handle;
    private final String groupCode = SqlmqContainer.newGroupCode("simple");
    private final List<MessageData> items = new ArrayList<>();

    public SimpleGroup(IHandle handle) {
        this.handle = handle;
    }

    /** Adds a message (a queue-table row as the queues' getToLocal give it); gives it with its id. */
    public MessageData addItem(DataRow message) {
        return addItem(MessageData.of(message));
    }

    public MessageData addItem(MessageData data) {
        data.setGroupCode(groupCode).setStep(1);
        SqlmqContainer.store(handle, data, MessageStatus.Held);
        items.add(data);
        return data;
    }

    public SimpleGroup start() {
        SqlmqContainer.release(handle, groupCode);
        return this;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public List<MessageData> getItems() {
        return items;
    }
}
