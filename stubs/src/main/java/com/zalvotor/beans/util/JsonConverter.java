/*
 * Stand-in for the Zalvotor beans library's JSON converter (not available here):
 * codehaus Jackson, unknown fields ignored.
 */
package com.zalvotor.beans.util;

import java.io.IOException;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public final class JsonConverter {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonConverter() {
    }

    public static String getJsonString(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not write JSON", e);
        }
    }

    public static <T> T getObjectFromJson(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not read JSON", e);
        }
    }
}
