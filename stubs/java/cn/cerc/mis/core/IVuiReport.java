package cn.cerc.mis.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.persistence.Column;

/**
 * A service whose output is drawn as a report card.
 */
public interface IVuiReport {

    /** Field name to caption ({@code @Column(name)}, else the field name) of an output entity, in order. */
    static Map<String, String> buildFields(Class<?> clazz) {
        Map<String, String> items = new LinkedHashMap<>();
        for (Field field : clazz.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()))
                continue;
            Column column = field.getAnnotation(Column.class);
            String name = column != null && !column.name().isEmpty() ? column.name() : field.getName();
            items.put(field.getName(), name);
        }
        return items;
    }

}
