package com.zalvotor.auth.core.security.util.encode;

import org.springframework.security.authentication.encoding.PasswordEncoder;

/**
 * A password encoder whose stored value is the encoded raw password: subclasses only encode.
 */
public abstract class ZalvotorPasswordEncoder implements PasswordEncoder {

    @Override
    public boolean isPasswordValid(final String encPass, final String rawPass, final Object salt) {
        return encPass != null && encPass.equals(encodePassword(rawPass, salt));
    }

}
