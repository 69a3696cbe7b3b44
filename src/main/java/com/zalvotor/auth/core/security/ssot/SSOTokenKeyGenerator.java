/*
 * Extends the parent key extraction so that SSO token authentications also add their token string
 * under the "ssoToken" key.
 */
package com.zalvotor.auth.core.security.ssot;

import com.zalvotor.auth.core.security.ZalvotorKeyGenerator;

import java.util.Map;

import org.springframework.security.core.Authentication;

public class SSOTokenKeyGenerator extends ZalvotorKeyGenerator {

	@Override
	public boolean supports(Authentication authentication) {
		// Accepts SSOTokenAuthenticationToken and any subclass of it; null is rejected.
		return authentication != null && SSOTokenAuthenticationToken.class.isAssignableFrom(authentication.getClass());
	}
	
	@Override
	public void extractKey(Authentication authentication, Map<String, String> values) {
		if (values == null) {
			throw new IllegalArgumentException("Values object cannot be null");
		}
		// The parent's keys are added first, so a parent entry named "ssoToken" would be replaced
		// by the put below.
		super.extractKey(authentication, values);
		if (supports(authentication)) {
			SSOTokenAuthenticationToken token = (SSOTokenAuthenticationToken) authentication;
			
			// Add sso token here.
			values.put("ssoToken", (String) token.getCredentials());
		}
	}
}
