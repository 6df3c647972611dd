package cn.cerc.mis.queue;

import java.io.IOException;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;

/**
 * The body of a queue message: a plain object stored as JSON of its fields.
 */
public class CustomMessageData {
    private static final ObjectMapper mapper = buildMapper();

    /** Whether the message can be sent / consumed. */
    public boolean validate() {
        return true;
    }

    public String toJson() {
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return mapper.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private static ObjectMapper buildMapper() {
        ObjectMapper result = new ObjectMapper();
        result.setVisibility(PropertyAccessor.ALL, Visibility.NONE);
        result.setVisibility(PropertyAccessor.FIELD, Visibility.ANY);
        result.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        SimpleModule module = new SimpleModule();
        module.addSerializer(Datetime.class, new JsonSerializer<Datetime>() {
            @Override
            public void serialize(Datetime value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                gen.writeString(value.toString());
            }
        });
        module.addDeserializer(Datetime.class, new JsonDeserializer<Datetime>() {
            @Override
            public Datetime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                String text = p.getValueAsString();
                return text == null || text.isEmpty() ? null : new Datetime(text);
            }
        });
        module.addSerializer(FastDate.class, new JsonSerializer<FastDate>() {
            @Override
            public void serialize(FastDate value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                gen.writeString(value.getDate());
            }
        });
        module.addDeserializer(FastDate.class, new JsonDeserializer<FastDate>() {
            @Override
            public FastDate deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                String text = p.getValueAsString();
                return text == null || text.isEmpty() ? null : new FastDate(text);
            }
        });
        result.registerModule(module);
        return result;
    }

}
