package com.zalvotor.auth.core.util;

public final class AuthConstant {

    public static final Integer MILLI_SECONDS_TO_HOURS = 3600000;

    public static final Integer PWD_RETRY_COUNT_RESET_HRS = 24;

    public static final Integer ZERO_RETRY_COUNT = 0;

    /** A long: an int overflows a validity of 30 days in milliseconds. */
    public static final long MILLIS_TO_SECOND = 1000L;

    private AuthConstant() {
    }
}
