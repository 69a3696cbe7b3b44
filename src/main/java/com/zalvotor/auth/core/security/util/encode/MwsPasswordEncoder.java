/*
 * Encodes a password by passing the raw password and the salt string to SignatureUtil.sign. It
 * returns the fixed marker "NULL_SALT" both when the salt is not a String and when signing throws.
 */
package com.zalvotor.auth.core.security.util.encode;

import com.zalvotor.rest.client.auth.SignatureUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MwsPasswordEncoder extends ZalvotorPasswordEncoder {

    private static final Logger LOGGER = LoggerFactory.getLogger(MwsPasswordEncoder.class);

    /**
     * Requires salt as a String.
     */
    @Override
    public String encodePassword(final String rawPass, final Object salt) {
        try {
            // A null salt also fails instanceof, so it yields the marker too.
            if (!(salt instanceof String)) {
                return "NULL_SALT";
            }
            return SignatureUtil.sign(rawPass, String.valueOf(salt));
        } catch (Exception e) {
            LOGGER.error("An exception occurred while encoding password", e);
            return "NULL_SALT";
        }
    }

}
