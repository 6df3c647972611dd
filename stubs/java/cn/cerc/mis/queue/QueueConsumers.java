package cn.cerc.mis.queue;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.SimpleSession;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.queue.MessageData;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;

/**
 * Runs the waiting messages of the queue table ({@link SqlmqContainer}): each under a new session for the
 * sender's corp and user, by the queue bean named by its topic ({@link CustomQueue}). {@link #start()} runs a
 * consumer thread (looking every second); {@link #runPending()} runs what is waiting, in the calling thread.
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
     * Runs the messages waiting now, and those they send or release, one after another (at most 1000); gives
     * how many ran.
     */
    public static int runPending() {
        synchronized (lock) {
            ApplicationContext context = SpringBean.context();
            if (context == null)
                return 0;
            int count = 0;
            while (count < 1000) {
                Optional<MessageData> item = SqlmqContainer.take(null);
                if (item.isEmpty())
                    break;
                run(context, item.get());
                count++;
            }
            return count;
        }
    }

    private static void run(ApplicationContext context, MessageData data) {
        String topic = data.getTopic();
        boolean ok = false;
        String message = "";
        if (context.containsBean(topic) && context.getBean(topic) instanceof CustomQueue queue) {
            SimpleSession session = new SimpleSession(data.getCorpNo(), data.getUserCode());
            try {
                ok = queue.consume(new Handle(session), data.getData(), data);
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
        SqlmqContainer.finish(data, ok, message);
    }

}
