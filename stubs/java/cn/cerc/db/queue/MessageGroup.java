package cn.cerc.db.queue;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;

/**
 * Messages run in steps: a step runs once the steps before are finished; the messages of one step in
 * any order. Added messages are held until {@link #start()}. The project names the group for
 * {@link SqlmqContainer#inProgress(String)}.
 */
public class MessageGroup {
    private final IHandle handle;
    private final String project;
    private final List<MessageData> items = new ArrayList<>();
    private String groupCode;
    private int step = 1;

    public MessageGroup(IHandle handle, String project) {
        this.handle = handle;
        this.project = project;
    }

    public MessageGroup init() throws QueueInitException {
        if (handle == null || project == null || project.isEmpty())
            throw new QueueInitException("a message group needs a handle and a project");
        groupCode = SqlmqContainer.newGroupCode(project);
        step = 1;
        items.clear();
        return this;
    }

    /** Adds a message (a queue-table row as the queues' getToLocal give it) to the current step. */
    public MessageData addItem(DataRow message) {
        return addItem(MessageData.of(message));
    }

    public MessageData addItem(MessageData data) {
        if (groupCode == null)
            throw new IllegalStateException("MessageGroup.init() was not called");
        data.setGroupCode(groupCode).setStep(step);
        SqlmqContainer.store(handle, data, MessageStatus.Held);
        items.add(data);
        return data;
    }

    /** The messages added from now on belong to the next step. */
    public MessageGroup next() {
        step++;
        return this;
    }

    /** Lets the held messages run. */
    public MessageGroup start() {
        if (groupCode != null)
            SqlmqContainer.release(handle, groupCode);
        return this;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public String getProject() {
        return project;
    }

    public List<MessageData> getItems() {
        return items;
    }
}
