/*
 * Rethrows the authentication failure instead of writing a response, so it propagates up the
 * filter chain. An enclosing filter such as ZalvotorExceptionTranslationFilter can then turn it
 * into an error body.
 */
package com.zalvotor.auth.core.security;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;

public class ZalvotorAuthenticationFailureHandler implements AuthenticationFailureHandler {
	@Override
	public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception) throws IOException, ServletException {
		// Just re-throws the received exception
		throw exception;
	}
}
