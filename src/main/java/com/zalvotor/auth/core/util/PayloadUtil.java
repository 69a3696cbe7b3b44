package com.zalvotor.auth.core.util;

import com.zalvotor.beans.util.JsonConverter;

import java.text.MessageFormat;

import org.springframework.http.MediaType;

public final class PayloadUtil {

    private PayloadUtil() {
    }

    /**
     * @return the payload written in the media type; JSON is the one supported
     */
    public static String parseObject(Object payload, String mediaType) {
        if (!MediaType.APPLICATION_JSON_VALUE.equals(mediaType)) {
            throw new IllegalArgumentException(MessageFormat.format("Unsupported media type {0}", mediaType));
        }
        return JsonConverter.getJsonString(payload);
    }
}
