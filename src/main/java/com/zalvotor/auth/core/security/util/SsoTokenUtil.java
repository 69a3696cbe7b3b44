/*
 * Static helper that URL-decodes a string as UTF-8; the private constructor keeps it from being
 * instantiated.
 */
package com.zalvotor.auth.core.security.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SsoTokenUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(SsoTokenUtil.class);

    private SsoTokenUtil() {
    }

    public static String urlDecode(String encodedValue) throws UnsupportedEncodingException {
        // isBlank is true for null, empty and whitespace-only input, and each of these is returned
        // as given without decoding.
        if (StringUtils.isBlank(encodedValue)) {
            LOGGER.error("Null value. Cannot url-decode");
            return encodedValue;
        }
        return URLDecoder.decode(encodedValue, "UTF-8");
    }
}
