package cn.cerc.db.queue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A scheduled task that never runs twice at the same time: {@link #execute(int)} runs {@link #run()}
 * unless a run is still going on, and at most once within the given seconds.
 */
public abstract class CustomSingleTask implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(CustomSingleTask.class);
    private final AtomicBoolean running = new AtomicBoolean(false);
    private volatile long lastStart;

    /** Runs the task now unless it is running or started less than the given seconds ago. */
    public boolean execute(int seconds) {
        long now = System.currentTimeMillis();
        if (now - lastStart < seconds * 1000L - 500)
            return false;
        if (!running.compareAndSet(false, true))
            return false;
        try {
            lastStart = now;
            run();
            return true;
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
            return false;
        } finally {
            running.set(false);
        }
    }

    @Override
    public abstract void run();
}
