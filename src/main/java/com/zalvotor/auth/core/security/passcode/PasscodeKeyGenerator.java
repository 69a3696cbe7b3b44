/*
 * Builds the value map a token key is derived from. It adds the passcode and pin of a
 * PasscodeAuthenticationToken to whatever the base ZalvotorKeyGenerator puts in, so both values
 * take part in the key.
 */
package com.zalvotor.auth.core.security.passcode;

import com.zalvotor.auth.core.security.ZalvotorKeyGenerator;

import java.util.Map;

import org.springframework.security.core.Authentication;

/**
 * {@link org.springframework.security.oauth2.provider.token.AuthenticationKeyGenerator} to calculate token and its hash
 * identifier for {@link com.zalvotor.auth.core.security.passcode.PasscodeAuthenticationToken} based authentication
 */
public class PasscodeKeyGenerator extends ZalvotorKeyGenerator {
    @Override
    public boolean supports(Authentication authentication) {
        return authentication != null && PasscodeAuthenticationToken.class.isAssignableFrom(authentication.getClass());
    }

    @Override
    public void extractKey(Authentication authentication, Map<String, String> values) {
        // The map is checked before the base call, so a null map fails here with a clear message.
        // For any other authentication type, only the base values are added.
        if (values == null) {
            throw new IllegalArgumentException("Values object cannot be null");
        }

        super.extractKey(authentication, values);

        if (supports(authentication)) {
            PasscodeAuthenticationToken token = (PasscodeAuthenticationToken) authentication;
            values.put("passcode", token.getPasscode());
            values.put("pin", token.getPin());
        }
    }
}
