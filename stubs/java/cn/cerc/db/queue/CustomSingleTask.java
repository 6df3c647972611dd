package cn.cerc.db.queue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.redis.JedisFactory;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

/**
 * A scheduled task that runs once at a time: {@link #execute(int)} runs {@link #run()} unless a run is
 * still going on here, or a run started less than the given seconds ago on any server sharing the Redis
 * (a key set with NX and that expiry; without Redis only the local guard holds).
 */
public abstract class CustomSingleTask implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(CustomSingleTask.class);
    private final AtomicBoolean running = new AtomicBoolean(false);

    public boolean execute(int seconds) {
        if (!running.compareAndSet(false, true))
            return false;
        try {
            if (!lock(Math.max(seconds, 1)))
                return false;
            run();
            return true;
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
            return false;
        } finally {
            running.set(false);
        }
    }

    private boolean lock(int seconds) {
        try (Jedis redis = JedisFactory.getJedis()) {
            String key = "task:" + getClass().getName();
            return "OK".equals(redis.set(key, String.valueOf(System.currentTimeMillis()),
                    SetParams.setParams().nx().ex(seconds)));
        } catch (RuntimeException e) {
            log.warn("no Redis lock for {}: {}", getClass().getSimpleName(), e.getMessage());
            return true;
        }
    }

    @Override
    public abstract void run();
}
