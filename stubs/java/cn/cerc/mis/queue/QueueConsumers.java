package cn.cerc.mis.queue;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.SimpleSession;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Runs the waiting messages of the queue table: each under a new session for the sender's corp and user,
 * by the queue bean named by its topic. {@link #start()} runs a consumer thread (every second);
 * {@link #runPending()} runs what is waiting now, in the calling thread.
 */
public final class QueueConsumers {
    private static final Logger log = LoggerFactory.getLogger(QueueConsumers.class);
    private static final Object lock = new Object();
    private static final Map<String, Long> pausedUntil = new HashMap<>();
    private static volatile Thread thread;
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

    /** Runs the messages waiting now (and those they send), one after another; gives how many ran. */
    public static int runPending() {
        synchronized (lock) {
            int count = 0;
            for (int round = 0; round < 100; round++) {
                int done = runRound();
                if (done == 0)
                    break;
                count += done;
            }
            return count;
        }
    }

    private static int runRound() {
        ApplicationContext context = SpringBean.context();
        if (context == null)
            return 0;
        int count = 0;
        try (TaskHandle system = new TaskHandle()) {
            MysqlQuery query = new MysqlQuery(system);
            query.add("select * from %s q where q.status_=%s", QueueStore.TABLE, QueueStore.WAITING);
            query.add("and not exists(select 1 from %s p where q.group_code_<>'' and p.group_code_=q.group_code_",
                    QueueStore.TABLE);
            query.add("and p.step_<q.step_ and p.status_ in (%s,%s))", QueueStore.WAITING, QueueStore.RUNNING);
            query.add("order by q.UID_");
            query.setMaximum(100);
            query.open();
            while (query.fetch()) {
                String topic = query.getString("topic_");
                Long until = pausedUntil.get(topic);
                if (until != null && until > System.currentTimeMillis())
                    continue;
                setStatus(query, QueueStore.RUNNING, "");
                String message = "";
                boolean ok = false;
                CustomQueue queue = null;
                if (context.containsBean(topic) && context.getBean(topic) instanceof CustomQueue bean) {
                    queue = bean;
                    SimpleSession session = new SimpleSession(query.getString("corp_no_"),
                            query.getString("user_code_"));
                    try {
                        ok = queue.consume(new Handle(session), query.getString("body_"));
                        if (!ok)
                            message = queue.getLastMessage();
                    } catch (Throwable e) {
                        log.warn("queue {} message {} failed: {}", topic, query.getString("msg_id_"), e.getMessage(), e);
                        message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                    } finally {
                        session.close();
                    }
                } else {
                    message = "no queue bean " + topic;
                }
                if (!ok && queue != null && queue.getSleep() > 0)
                    pausedUntil.put(topic, System.currentTimeMillis() + queue.getSleep() * 1000L);
                setStatus(query, ok ? QueueStore.DONE : QueueStore.FAILED, message);
                count++;
            }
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

}
