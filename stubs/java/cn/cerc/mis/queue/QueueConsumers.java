package cn.cerc.mis.queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SimpleSession;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageData;
import cn.cerc.db.queue.MessageStatus;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;

/**
 * Runs the waiting messages of the queue table {@code s_mis_queue} (see {@link SqlmqContainer}), oldest
 * first: each under a new session for the sender's corp and user, by the queue bean named by its topic
 * ({@link CustomQueue}). A message of a group waits until the group's earlier steps are finished; when one
 * fails, the group's later steps fail with it. {@link #start()} runs a consumer thread (looking every
 * second); {@link #runPending()} runs what is waiting, in the calling thread.
 */
public final class QueueConsumers {
    private static final Logger log = LoggerFactory.getLogger(QueueConsumers.class);
    private static final Object lock = new Object();
    private static Thread thread;
    private static volatile boolean running;

    private QueueConsumers() {
    }

    public static synchronized void start() {
        if (thread != null)
            return;
        running = true;
        thread = new Thread(() -> {
            while (running) {
                try {
                    runPending();
                } catch (Exception e) {
                    log.warn("queue consumer: {}", e.getMessage());
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }, "queue-consumer");
        thread.setDaemon(true);
        thread.start();
        log.info("queue consumers started");
    }

    public static synchronized void stop() {
        running = false;
        if (thread != null)
            thread.interrupt();
        thread = null;
    }

    /**
     * Runs the messages waiting now, and those they send or release, one after another (at most 100 rounds);
     * gives how many ran.
     */
    public static int runPending() {
        synchronized (lock) {
            ApplicationContext context = SpringBean.context();
            if (context == null)
                return 0;
            int count = 0;
            try (TaskHandle system = new TaskHandle()) {
                for (int round = 0; round < 100; round++) {
                    int done = runRound(context, system);
                    if (done == 0)
                        break;
                    count += done;
                }
            }
            return count;
        }
    }

    private static int runRound(ApplicationContext context, TaskHandle system) {
        MysqlQuery query = new MysqlQuery(system);
        query.add("select * from %s q where q.status_=%s", SqlmqContainer.TABLE, MessageStatus.Waiting);
        query.add("and not exists(select 1 from %s p where q.group_code_<>'' and p.group_code_=q.group_code_",
                SqlmqContainer.TABLE);
        query.add("and p.step_<q.step_ and p.status_ in (%s,%s,%s))", MessageStatus.Held, MessageStatus.Waiting,
                MessageStatus.Running);
        query.add("order by q.UID_");
        query.setMaximum(100);
        query.open();
        int count = 0;
        while (query.fetch()) {
            DataRow row = query.current();
            setStatus(query, MessageStatus.Running, "");
            MessageData data = MessageData.of(row);
            String message = "";
            boolean ok = false;
            String topic = data.getTopic();
            if (context.containsBean(topic) && context.getBean(topic) instanceof CustomQueue queue) {
                SimpleSession session = new SimpleSession(data.getCorpNo(), data.getUserCode());
                try {
                    ok = queue.consume(new Handle(session), data.getBody(), data);
                    if (!ok)
                        message = queue.getLastMessage();
                } catch (Throwable e) {
                    log.warn("queue {} message {} failed: {}", topic, data.getMsgId(), e.getMessage(), e);
                    message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                } finally {
                    session.close();
                }
            } else {
                message = "no queue bean " + topic;
                log.warn("queue message {}: {}", data.getMsgId(), message);
            }
            setStatus(query, ok ? MessageStatus.Done : MessageStatus.Failed, message);
            if (!ok && data.getGroupCode() != null && !data.getGroupCode().isEmpty())
                failLaterSteps(system, data);
            count++;
        }
        return count;
    }

    private static void setStatus(MysqlQuery query, int status, String message) {
        query.edit();
        query.setValue("status_", status);
        query.setValue("message_", message == null ? ""
                : message.length() > 1000 ? message.substring(0, 1000) : message);
        query.setValue("update_time_", new Datetime());
        query.post();
    }

    private static void failLaterSteps(TaskHandle system, MessageData data) {
        MysqlQuery query = new MysqlQuery(system);
        query.add("select * from %s", SqlmqContainer.TABLE);
        query.addWhere()
                .eq("group_code_", data.getGroupCode())
                .gt("step_", data.getStep())
                .in("status_", java.util.List.of(MessageStatus.Held, MessageStatus.Waiting))
                .build();
        query.open();
        while (query.fetch())
            setStatus(query, MessageStatus.Failed, Lang.as("前面的步骤执行失败"));
    }

}
