package cn.cerc.mis.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * The queue table {@code s_mis_queue}: one row a message ({@code msg_id_}, {@code topic_} = the queue bean's
 * name, the sender's {@code corp_no_} and {@code user_code_}, {@code body_}), optionally in a group
 * ({@code group_code_}, {@code step_}: a step runs when the group's earlier steps are finished), with its
 * {@code status_} 0 waiting, 1 running, 2 done, 3 failed and the failure {@code message_}.
 */
public final class QueueStore {
    public static final String TABLE = "s_mis_queue";
    public static final int WAITING = 0;
    public static final int RUNNING = 1;
    public static final int DONE = 2;
    public static final int FAILED = 3;

    private QueueStore() {
    }

    /** A message row, not stored yet. */
    public static DataRow newMessage(IHandle handle, String topic, String body) {
        DataRow row = new DataRow();
        row.setValue("msg_id_", Utils.newGuid().replaceAll("[^0-9A-Za-z]", ""));
        row.setValue("topic_", topic);
        row.setValue("corp_no_", handle.getCorpNo());
        row.setValue("user_code_", handle.getUserCode());
        row.setValue("body_", body);
        row.setValue("group_code_", "");
        row.setValue("step_", 0);
        return row;
    }

    /**
     * Stores a waiting message on the handle's connection (so it lands with the sender's transaction); gives
     * its id.
     */
    public static String append(IHandle handle, DataRow message) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s where 1=0", TABLE);
        query.open();
        query.append();
        query.current().copyValues(message);
        query.setValue("status_", WAITING);
        query.setValue("message_", "");
        query.setValue("create_time_", new Datetime());
        query.setValue("update_time_", new Datetime());
        query.post();
        return message.getString("msg_id_");
    }

    public static String append(IHandle handle, String topic, String body) {
        return append(handle, newMessage(handle, topic, body));
    }

    /** The state of a message, -1 when unknown. */
    public static int getStatus(IHandle handle, String msgId) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select status_ from %s", TABLE);
        query.addWhere().eq("msg_id_", msgId).build();
        query.open();
        return query.eof() ? -1 : query.getInt("status_");
    }

}
