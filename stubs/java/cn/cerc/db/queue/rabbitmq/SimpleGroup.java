package cn.cerc.db.queue.rabbitmq;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageData;
import cn.cerc.db.queue.MessageStatus;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;

/** Messages sent together, without order between them; held until {@link #start()}. */
public class SimpleGroup {
    private final IHandle handle;
    private final String groupCode = UUID.randomUUID().toString().replace("-", "");
    private final List<MessageData> items = new ArrayList<>();

    public SimpleGroup(IHandle handle) {
        this.handle = handle;
    }

    public MessageData addItem(MessageData data) {
        data.setGroupCode(groupCode).setStep(1);
        SqlmqContainer.append(handle, data, MessageStatus.Held);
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
