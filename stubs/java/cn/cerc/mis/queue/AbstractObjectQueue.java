package cn.cerc.mis.queue;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.queue.MessageData;
import cn.cerc.db.queue.MessageProps;

/**
 * A queue of objects: the message is the JSON of a {@link CustomMessageData}; {@link #execute} runs it.
 */
public abstract class AbstractObjectQueue<T extends CustomMessageData> extends CustomQueue {

    public abstract Class<T> getClazz();

    public abstract boolean execute(IHandle handle, T data, MessageProps props) throws Exception;

    /** Sends the data to this queue for the handle's corp and user; gives the message id. */
    public String appendToLocal(IHandle handle, T data) {
        check(data);
        return send(handle, data.toJson());
    }

    /** Sends data that carries its own corp and user ({@link AsyncServiceData}); other data goes as the system. */
    public String appendToLocal(T data) {
        if (data instanceof AsyncServiceData async) {
            try (TaskHandle handle = new TaskHandle(async.getCorpNo(), async.getUserCode())) {
                return appendToLocal(handle, data);
            }
        }
        try (TaskHandle handle = new TaskHandle()) {
            return appendToLocal(handle, data);
        }
    }

    /** The message of the data, for a message group ({@code group.addItem(queue.getToLocal(handle, data))}). */
    public MessageData getToLocal(IHandle handle, T data) {
        check(data);
        return toMessage(data.toJson());
    }

    private void check(T data) {
        if (!data.validate())
            throw new IllegalArgumentException(String.format(Lang.as("队列 %s 的消息数据不完整"), getTopic()));
    }

    @Override
    public boolean consume(IHandle handle, String body, MessageProps props) throws Exception {
        T data = CustomMessageData.fromJson(body, getClazz());
        if (!data.validate())
            return false;
        return execute(handle, data, props);
    }

}
