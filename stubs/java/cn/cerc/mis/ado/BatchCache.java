package cn.cerc.mis.ado;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import cn.cerc.db.core.EntityImpl;
import cn.cerc.db.core.IHandle;

/**
 * Entities looked up by their key values (the {@code @EntityKey} fields after the corp), each key read from
 * the table once.
 */
public class BatchCache<T extends EntityImpl> {
    private final IHandle handle;
    private final Class<T> clazz;
    private final Map<String, Optional<T>> items = new HashMap<>();

    public BatchCache(IHandle handle, Class<T> clazz) {
        this.handle = handle;
        this.clazz = clazz;
    }

    public Optional<T> get(String... values) {
        for (String value : values) {
            if (value == null || value.isEmpty())
                return Optional.empty();
        }
        String key = String.join("\u0001", values);
        return items.computeIfAbsent(key, k -> Optional.ofNullable(EntityOne.open(handle, clazz, values).get()));
    }

    /** The value read from the entity found by the keys; when none is found, the last key itself. */
    public String getOrDefault(Function<T, ?> getter, String... values) {
        String def = values.length > 0 && values[values.length - 1] != null ? values[values.length - 1] : "";
        Optional<T> item = get(values);
        if (item.isEmpty())
            return def;
        Object result = getter.apply(item.get());
        return result == null ? "" : result.toString();
    }

}
