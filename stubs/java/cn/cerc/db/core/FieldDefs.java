package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The fields of a record set, in order. */
public class FieldDefs implements Iterable<FieldMeta> {
    private final Map<String, FieldMeta> items = new LinkedHashMap<>();

    public FieldMeta add(String code) {
        return items.computeIfAbsent(code, FieldMeta::new);
    }

    public FieldDefs add(String... codes) {
        for (String code : codes)
            add(code);
        return this;
    }

    /** The field of that code; it is added when missing. */
    public FieldMeta get(String code) {
        return add(code);
    }

    public FieldMeta get(int index) {
        return new ArrayList<>(items.values()).get(index);
    }

    public boolean exists(String code) {
        return items.containsKey(code);
    }

    public List<String> names() {
        return new ArrayList<>(items.keySet());
    }

    public int size() {
        return items.size();
    }

    public void remove(String code) {
        items.remove(code);
    }

    public void clear() {
        items.clear();
    }

    @Override
    public Iterator<FieldMeta> iterator() {
        return items.values().iterator();
    }

    @Override
    public String toString() {
        return names().toString();
    }
}
