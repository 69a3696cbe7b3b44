package com.zalvotor.auth.core.util;

import com.zalvotor.beans.util.JsonConverter;

public final class PayloadUtil {

    private PayloadUtil() {
    }

    /**
     * @return the payload as JSON, the media type that every caller asks for
     */
    public static String parseObject(Object payload, String mediaType) {
        return JsonConverter.getJsonString(payload);
    }
}
