/*
 * Converts to and from JSON with one shared Jackson mapper that ignores unknown properties;
 * reading gives null for blank or invalid text.
 */
package cn.cerc.db.tool;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

/** JSON through Jackson. */
public class JsonTool {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static ObjectMapper mapper() {
        return MAPPER;
    }

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** Reads the JSON as the class; null when the text is empty or not valid. */
    public static <T> T fromJson(String json, Class<T> clazz) {
        if (json == null || json.isBlank())
            return null;
        try {
            return MAPPER.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    /** Reads the JSON as a generic type: fromJson(json, HashMap.class, String.class, String.class). */
    @SuppressWarnings("unchecked")
    public static <T> T fromJson(String json, Class<?> clazz, Class<?>... parameterClasses) {
        if (json == null || json.isBlank())
            return null;
        try {
            JavaType type = MAPPER.getTypeFactory().constructParametricType(clazz, parameterClasses);
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            return null;
        }
    }
}
