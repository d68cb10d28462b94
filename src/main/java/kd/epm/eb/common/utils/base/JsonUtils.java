/*
 * Both readValue overloads turn their target into a Jackson JavaType and pass it to read, so plain
 * classes and generic targets such as List<Foo> go through one parsing path and one shared mapper.
 */
package kd.epm.eb.common.utils.base;

import java.io.IOException;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON reading and writing; unknown properties are ignored, blank text reads as null.
 */
public class JsonUtils {

    /**
     * Configured once, here, before any use, because an ObjectMapper is safe to share across
     * threads only while its configuration stays unchanged.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static <T> T readValue(String json, Class<T> type) {
        return read(json, MAPPER.constructType(type));
    }

    public static <T> T readValue(String json, TypeReference<T> type) {
        return read(json, MAPPER.getTypeFactory().constructType(type));
    }

    private static <T> T read(String json, JavaType type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException("invalid json: " + json, e);
        }
    }

    public static String getJsonString(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (IOException e) {
            // A failed write becomes an unchecked exception that keeps its cause, so callers need
            // no try block.
            throw new IllegalArgumentException(e);
        }
    }
}
