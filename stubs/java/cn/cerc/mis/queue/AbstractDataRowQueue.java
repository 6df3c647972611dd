package cn.cerc.mis.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.StateMessage;
import cn.cerc.db.queue.MessageData;
import cn.cerc.db.queue.MessageProps;

/**
 * A queue of records: the message is the JSON of a {@link DataRow}; {@link #execute} runs it and answers
 * with a {@link StateMessage}.
 */
public abstract class AbstractDataRowQueue extends CustomQueue {
    private final ThreadLocal<String> lastMessage = new ThreadLocal<>();

    public abstract StateMessage execute(IHandle handle, DataRow data, MessageProps props) throws Exception;

    /** Sends the record to this queue for the handle's corp and user; gives the message id. */
    public String appendToLocal(IHandle handle, DataRow data) {
        return send(handle, data.json());
    }

    /** The message of the record, for a message group ({@code group.addItem(queue.getToLocal(handle, row))}). */
    public MessageData getToLocal(IHandle handle, DataRow data) {
        return toMessage(data.json());
    }

    @Override
    public boolean consume(IHandle handle, String body, MessageProps props) throws Exception {
        DataRow data = new DataRow().setJson(body);
        StateMessage result = execute(handle, data, props);
        lastMessage.set(result == null ? "" : result.getMessage());
        return result != null && result.isOk();
    }

    @Override
    public String getLastMessage() {
        String message = lastMessage.get();
        lastMessage.remove();
        return message == null ? "" : message;
    }

}
