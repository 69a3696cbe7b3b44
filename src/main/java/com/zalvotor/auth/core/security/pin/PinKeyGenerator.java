/*
 * Adds the employee PIN to the key values built by the base generator when the authentication is
 * an employee-PIN token; any other authentication gets only the base values.
 */
package com.zalvotor.auth.core.security.pin;

import com.zalvotor.auth.core.security.ZalvotorKeyGenerator;

import java.util.Map;

import org.springframework.security.core.Authentication;

public class PinKeyGenerator extends ZalvotorKeyGenerator {

	@Override
	public boolean supports(Authentication authentication) {
		return authentication != null &&
				ZalvotorEmployeePinAuthenticationToken.class.isAssignableFrom(authentication.getClass());
	}

	@Override
	public void extractKey(Authentication authentication, Map<String, String> values) {
		// Checked before the base call so the base extraction never runs against a null map.
		if (values == null) {
			throw new IllegalArgumentException("Values object cannot be null");
		}
		super.extractKey(authentication, values);
		if (this.supports(authentication)) {
			ZalvotorEmployeePinAuthenticationToken token = (ZalvotorEmployeePinAuthenticationToken) authentication;
			values.put("employeePin", token.getEmployeePin());
		}
	}

}
