package cn.cerc.mis.other;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.redis.JedisFactory;
import redis.clients.jedis.Jedis;

/**
 * A record kept in Redis under its type (any enum constant, e.g. {@code BufferType.getUserForm} or
 * {@code SystemBuffer.User.ExportKey}) and keys (e.g. user code and form id), for a day. Read when opened,
 * written back on {@link #close()} when changed.
 */
public class MemoryBuffer implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(MemoryBuffer.class);
    private static final int EXPIRES = 24 * 3600;
    private final String key;
    private final DataRow record = new DataRow();
    private boolean modified;

    public MemoryBuffer(Enum<?> bufferType, Object... keys) {
        List<String> items = new ArrayList<>();
        for (Object item : keys)
            items.add(String.valueOf(item));
        this.key = String.format("buffer:%s.%s:%s", bufferType.getDeclaringClass().getSimpleName(),
                bufferType.name(), String.join(".", items));
        try (Jedis jedis = JedisFactory.getJedis()) {
            String json = jedis.get(key);
            if (json != null && !json.isEmpty())
                record.setJson(json);
        } catch (Exception e) {
            log.warn("buffer {} read failed: {}", key, e.getMessage());
        }
    }

    /** A Redis key for an object of the class: {@code <class name>.<key>.<version>}. */
    public static String buildObjectKey(Class<?> clazz, String key) {
        return String.format("%s.%s", clazz.getName(), key);
    }

    public static String buildObjectKey(Class<?> clazz, String key, int version) {
        return String.format("%s.%s.%d", clazz.getName(), key, version);
    }

    public String getKey() {
        return key;
    }

    public MemoryBuffer setValue(String field, Object value) {
        record.setValue(field, value);
        modified = true;
        return this;
    }

    public Object getValue(String field) {
        return record.getValue(field);
    }

    public String getString(String field) {
        return record.getString(field);
    }

    public double getDouble(String field) {
        return record.getDouble(field);
    }

    public int getInt(String field) {
        return record.getInt(field);
    }

    public boolean getBoolean(String field) {
        return record.getBoolean(field);
    }

    public boolean exists(String field) {
        return record.exists(field);
    }

    /** The record itself; changes made to it are written on close. */
    public DataRow getRecord() {
        modified = true;
        return record;
    }

    public boolean isNull() {
        return record.size() == 0;
    }

    /** Empties the record and removes it from Redis. */
    public void clear() {
        record.clear();
        modified = false;
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.del(key);
        } catch (Exception e) {
            log.warn("buffer {} clear failed: {}", key, e.getMessage());
        }
    }

    public void post() {
        if (!modified)
            return;
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.setex(key, EXPIRES, record.json());
            modified = false;
        } catch (Exception e) {
            log.warn("buffer {} write failed: {}", key, e.getMessage());
        }
    }

    @Override
    public void close() {
        post();
    }

}
