/*
 * Holds the username and password a POS admin sends and the scopes the provider fills in after
 * checking them. The current user and principal both come from the base class's currentUser entry,
 * and getMerchantId returns null while that entry is absent.
 */
package com.zalvotor.auth.core.security.posadmin;

import com.zalvotor.auth.core.security.ZalvotorAbstractToken;
import com.zalvotor.beans.user.User;

import java.util.Set;

public class PosAdminAuthenticationToken extends ZalvotorAbstractToken {

	private String username;
	private String password;
	private Set<String> scopes;

	public PosAdminAuthenticationToken(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	public String getId() {
		return null;
	}

	@Override
	public String getUsername() {
		return username;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public String getPin() {
		return null;
	}

	/**
	 * Ignores the value; this token keeps no PIN.
	 */
	@Override
	public void setPin(String pin) {
	}

	@Override
	public User getCurrentUser() {
		return (User) get("currentUser");
	}

	@Override
	public User getSecondUser() {
		// Returns a fresh empty User on every call rather than null.
		return new User();
	}

	@Override
	public String getMerchantId() {
		return get("currentUser") != null ? ((User) get("currentUser"))
				.getMerchantId() : null;
	}

	@Override
	public String generateSignedPassword() {
		throw new IllegalStateException("Method not implemented");
	}

	@Override
	public Object getCredentials() {
		throw new IllegalStateException("Method not implemented");
	}

	public Object getDetails() {
		return null;
	}

	@Override
	public Object getPrincipal() {
		return get("currentUser");
	}

	@Override
	public String getName() {
		return null;
	}

	public Set<String> getScopes() {
		return scopes;
	}

	public void setScopes(Set<String> scopes) {
		this.scopes = scopes;
	}
}
