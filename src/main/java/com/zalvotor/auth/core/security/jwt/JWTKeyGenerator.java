package com.zalvotor.auth.core.security.jwt;

import com.zalvotor.auth.core.security.ZalvotorKeyGenerator;

import java.util.Map;

import org.springframework.security.core.Authentication;

/**
 * A KeyGenerator implementation which can form a key based on supplied values.
 *
 */
public class JWTKeyGenerator extends ZalvotorKeyGenerator {

	@Override 
    public boolean supports(Authentication authentication) {
        return (authentication != null) &&
                JWTAuthenticationToken.class.isAssignableFrom(authentication.getClass());
    }
	
	@Override
	public void extractKey(Authentication authentication, Map<String, String> values) {
		// A null map is rejected before the base class adds its keys.
		if (values == null) {
            throw new IllegalArgumentException("Values object cannot be null");
        }
		super.extractKey(authentication, values); 	// call the base class implementation.
		// add specific keys

		if (supports(authentication)) {
            JWTAuthenticationToken token = (JWTAuthenticationToken) authentication;
            values.put("jsonWebToken", (String) token.getCredentials());
        }
	}
}
