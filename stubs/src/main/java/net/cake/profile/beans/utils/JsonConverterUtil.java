/*
 * Stand-in for the profile service's JSON helper (not available here).
 */
package net.cake.profile.beans.utils;

import com.zalvotor.beans.util.JsonConverter;

public final class JsonConverterUtil {

    private JsonConverterUtil() {
    }

    public static String getJsonString(Object object) {
        return JsonConverter.getJsonString(object);
    }
}
