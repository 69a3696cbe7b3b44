/*
 * Wraps one role string as a Spring Security authority, with value equality on that string.
 */
package com.zalvotor.auth.core.security;

import org.springframework.security.core.GrantedAuthority;

/**
 * A permission of a Zalvotor role as a Spring Security authority.
 */
public class ZalvotorGrantedAuthority implements GrantedAuthority {

	private static final long serialVersionUID = 1L;

	private final String role;

	public ZalvotorGrantedAuthority(String role) {
		this.role = role;
	}

	@Override
	public String getAuthority() {
		return role;
	}

	@Override
	public boolean equals(Object other) {
		// String.valueOf turns a null role into "null", so two null-role authorities are equal
		// without a null check, consistent with hashCode below.
		return other instanceof ZalvotorGrantedAuthority && String.valueOf(role).equals(String.valueOf(((ZalvotorGrantedAuthority) other).role));
	}

	@Override
	public int hashCode() {
		return String.valueOf(role).hashCode();
	}
}
