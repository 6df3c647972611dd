package cn.cerc.mis.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.queue.MessageProps;

/**
 * A queue of objects: the message is the JSON of a {@link CustomMessageData}; {@link #execute} runs it.
 */
public abstract class AbstractObjectQueue<T extends CustomMessageData> extends CustomQueue {

    public abstract Class<T> getClazz();

    public abstract boolean execute(IHandle handle, T data, MessageProps props) throws Exception;

    /** Sends the data to this queue for the handle's corp and user; gives the message id. */
    public String appendToLocal(IHandle handle, T data) {
        if (!data.validate())
            throw new IllegalArgumentException(String.format(Lang.as("队列 %s 的消息数据不完整"), getTopic()));
        return send(handle, data.toJson());
    }

    /** Sends data that carries its own corp and user ({@link AsyncServiceData}). */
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

    /** The message row of the data for a message group (see {@link QueueStore}); not stored. */
    public DataRow getToLocal(IHandle handle, T data) {
        if (!data.validate())
            throw new IllegalArgumentException(String.format(Lang.as("队列 %s 的消息数据不完整"), getTopic()));
        return toMessage(handle, data.toJson());
    }

    @Override
    public boolean consume(IHandle handle, String body) throws Exception {
        T data = CustomMessageData.fromJson(body, getClazz());
        if (!data.validate())
            return false;
        return execute(handle, data, null);
    }

}
