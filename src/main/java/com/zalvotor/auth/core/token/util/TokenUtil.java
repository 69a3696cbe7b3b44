package com.zalvotor.auth.core.token.util;

/**
 * Token helpers.
 */
public final class TokenUtil {

    private static final int VISIBLE = 4;

    private TokenUtil() {
    }

    /**
     * @return the token shortened for logs: its first characters only; null for null
     */
    public static String mask(String token) {
        if (token == null) {
            return null;
        }
        return token.length() <= VISIBLE * 2 ? "****" : token.substring(0, VISIBLE) + "****";
    }
}
