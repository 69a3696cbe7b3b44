/*
 * Stand-in for the MWS core validation helpers (not available here).
 */
package com.zalvotor.mws.core.util;

import com.zalvotor.mws.core.to.UserTO;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;

public final class ValidationUtil {

    private static final long WINDOW_MINUTES = 15;
    private static final long LOCK_HOURS = 24;

    private ValidationUtil() {
    }

    /**
     * True when the timestamp (an ISO local date-time in the given zone, UTC when none)
     * is within 15 minutes of now.
     */
    public static boolean validateDate(String timestamp, String timeZone) {
        if (timestamp == null) {
            return false;
        }
        try {
            ZoneId zone = timeZone == null ? ZoneOffset.UTC : ZoneId.of(timeZone);
            Instant sent = LocalDateTime.parse(timestamp).atZone(zone).toInstant();
            return Duration.between(sent, Instant.now()).abs().toMinutes() < WINDOW_MINUTES;
        } catch (DateTimeException e) {
            return false;
        }
    }

    /**
     * Re-activates the user and zeroes its retry count once 24 hours have passed since its last login.
     */
    public static UserTO verifyLastLoginExpires24Hours(UserTO userTO) {
        if (System.currentTimeMillis() - userTO.getLastLoginDate() >= Duration.ofHours(LOCK_HOURS).toMillis()) {
            userTO.setActive(true);
            userTO.setPwRetryCount(0);
        }
        return userTO;
    }
}
