/*
 * Carries a merchant PIN and an employee PIN into employee-PIN authentication; it starts
 * unauthenticated and takes its name, username, principal and signed password from the current
 * user the provider attaches.
 */
package com.zalvotor.auth.core.security.pin;

import com.zalvotor.auth.core.security.light.ZalvotorAuthenticationToken;

public class ZalvotorEmployeePinAuthenticationToken extends ZalvotorAuthenticationToken {

	private String employeePin;

	public ZalvotorEmployeePinAuthenticationToken(String pin, String employeePin) {
		// Only the PIN is given to the base; the other two base arguments are null.
		super(null,null, pin);
		this.employeePin = employeePin;
		setAuthenticated(false);
	}

	public String getEmployeePin() {
		return employeePin;
	}

	@Override
	public String getUsername() {
		return getCurrentUser() != null ? getCurrentUser().getUsername() : null;
	}

	@Override
	public String generateSignedPassword() {
		return getCurrentUser() != null ? getCurrentUser().getPassword() : null;
	}

	@Override
	public String toString() {
		// The real employee PIN is replaced by a fixed mask, or null when unset, so it never
		// appears in the string.
		String maskedEmpPin = employeePin == null ? null : "00000000\'}";
		return super.toString() + " employeePin='"+maskedEmpPin;
	}

	@Override
	public String getName() {
		return getCurrentUser() != null ? getCurrentUser().getUsername() : null;
	}

	@Override
	public Object getPrincipal() {
		return getCurrentUser();
	}
}
