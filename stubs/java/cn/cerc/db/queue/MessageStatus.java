package cn.cerc.db.queue;

/** The values of the column status_ of the queue table (see {@link cn.cerc.db.queue.sqlmq.SqlmqContainer}). */
public final class MessageStatus {
    /** Added to a group that has not been started yet. */
    public static final int Held = -1;
    /** Waiting for a consumer. */
    public static final int Waiting = 0;
    /** Taken by a consumer. */
    public static final int Running = 1;
    public static final int Done = 2;
    public static final int Failed = 3;

    private MessageStatus() {
    }
}
