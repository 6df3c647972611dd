/*
 * Reads and writes text values in Redis, through one held connection or, in the static methods, a
 * pooled connection borrowed for each call.
 */
package cn.cerc.db.redis;

import redis.clients.jedis.Jedis;

/** Text values in Redis; an instance holds one connection until closed. */
public class Redis implements AutoCloseable {
    private final Jedis jedis;

    public Redis() {
        this.jedis = JedisFactory.getJedis();
    }

    public String get(String key) {
        return jedis.get(key);
    }

    public void set(String key, String value) {
        jedis.set(key, value);
    }

    public void setex(String key, int seconds, String value) {
        jedis.setex(key, seconds, value);
    }

    public void del(String key) {
        jedis.del(key);
    }

    @Override
    public void close() {
        jedis.close();
    }

    public static String getValue(Object key) {
        try (Jedis redis = JedisFactory.getJedis()) {
            return redis.get(String.valueOf(key));
        }
    }

    /** Sets the value (its text) for the given seconds (0 or less: without expiry). */
    public static void setValue(Object key, Object value, int seconds) {
        try (Jedis redis = JedisFactory.getJedis()) {
            String text = value == null ? "" : value.toString();
            if (seconds > 0)
                redis.setex(String.valueOf(key), seconds, text);
            else
                redis.set(String.valueOf(key), text);
        }
    }

    public static void setValue(Object key, Object value) {
        setValue(key, value, 0);
    }

    public static void delete(Object key) {
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.del(String.valueOf(key));
        }
    }
}
