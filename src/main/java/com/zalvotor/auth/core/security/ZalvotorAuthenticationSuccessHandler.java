/*
 * Handles a successful authentication by logging only; no redirect, status or body is written
 * here, so whatever response the caller builds is left as it is.
 */
package com.zalvotor.auth.core.security;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;

public class ZalvotorAuthenticationSuccessHandler implements AuthenticationSuccessHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(ZalvotorAuthenticationSuccessHandler.class);
	
	@Override
	public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException, ServletException {
		// Reads the name from SecurityContextHolder rather than from the authentication argument,
		// so the context must already hold a non-null authentication when the handler runs.
		LOGGER.debug("Authentication is success. No Additional processing required, {}", SecurityContextHolder.getContext().getAuthentication().getName());
	}
}
