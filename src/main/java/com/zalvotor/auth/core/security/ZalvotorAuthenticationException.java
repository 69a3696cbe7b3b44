/*
 * A Spring Security authentication exception that adds an error code and optional extra
 * information to the message and cause. Every constructor chains to one of the two last ones, so
 * both fields are always set. The constructors without additionalInfo leave it null.
 */
package com.zalvotor.auth.core.security;

import org.springframework.security.core.AuthenticationException;

/**
 * Authentication failure carrying a Zalvotor "40xxx" error code and optional additional information.
 */
public class ZalvotorAuthenticationException extends AuthenticationException {

	private static final long serialVersionUID = 1L;

	private final String errorCode;

	private final String additionalInfo;

	public ZalvotorAuthenticationException(String errorCode, String msg) {
		// The (String) cast selects the String constructor, because a bare null would match both
		// three-argument overloads.
		this(errorCode, msg, (String) null);
	}

	public ZalvotorAuthenticationException(String errorCode, String msg, Throwable t) {
		this(errorCode, msg, null, t);
	}

	public ZalvotorAuthenticationException(String errorCode, String msg, String additionalInfo) {
		super(msg);
		this.errorCode = errorCode;
		this.additionalInfo = additionalInfo;
	}

	public ZalvotorAuthenticationException(String errorCode, String msg, String additionalInfo, Throwable t) {
		super(msg, t);
		this.errorCode = errorCode;
		this.additionalInfo = additionalInfo;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}
}
