/*
 * Builds one shared Jedis pool lazily, under double-checked locking, and lends out its
 * connections.
 */
package cn.cerc.db.redis;

import cn.cerc.db.core.ServerConfig;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/** Jedis connections to the Redis of the settings {@code redis.host}, {@code redis.port}; close gives them back. */
public class JedisFactory {
    private static volatile JedisPool pool;

    private static JedisPool pool() {
        if (pool == null) {
            synchronized (JedisFactory.class) {
                if (pool == null) {
                    String host = ServerConfig.getProperty("redis.host", "127.0.0.1");
                    int port = Integer.parseInt(ServerConfig.getProperty("redis.port", "6379").trim());
                    JedisPoolConfig config = new JedisPoolConfig();
                    config.setMaxTotal(64);
                    pool = new JedisPool(config, host, port, 3000);
                }
            }
        }
        return pool;
    }

    public static Jedis getJedis() {
        return pool().getResource();
    }
}
