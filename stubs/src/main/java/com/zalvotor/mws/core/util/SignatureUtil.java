/*
 * Stand-in for the MWS core signature check (not available here): the HMAC-SHA256
 * of timestamp + content under the user's MWS password must equal the message's signature.
 */
package com.zalvotor.mws.core.util;

import com.zalvotor.mws.core.to.MessageTO;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class SignatureUtil {

    private SignatureUtil() {
    }

    public static boolean authenticate(String key, MessageTO messageTO) {
        if (key == null || messageTO.getSignature() == null) {
            return false;
        }
        try {
            String expected = com.zalvotor.rest.client.auth.SignatureUtil.sign(
                    messageTO.getTimestamp() + messageTO.getContent(), key);
            return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                    messageTO.getSignature().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return false;
        }
    }
}
