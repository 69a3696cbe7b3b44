/*
 * Serves as the base token granter that turns an authenticated ZalvotorAuthentication into an
 * OAuth2Authentication for the inherited AbstractTokenGranter flow. Anything else is rejected with
 * InvalidGrantException. getAuthentication exposes the authentication held in the current security
 * context.
 */
package com.zalvotor.auth.core.security;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.common.exceptions.InvalidGrantException;
import org.springframework.security.oauth2.provider.AuthorizationRequest;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.DefaultAuthorizationRequest;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.AbstractTokenGranter;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;

public class ZalvotorTokenGranter extends AbstractTokenGranter {
	private static final Logger LOGGER = LoggerFactory.getLogger(ZalvotorTokenGranter.class);

	/**
	 * The constructor is protected, so only subclasses or same-package code create granters, each
	 * bound to the grant type passed here.
	 */
	protected ZalvotorTokenGranter(AuthorizationServerTokenServices tokenServices, ClientDetailsService clientDetailsService, String grantType) {
		super(tokenServices, clientDetailsService, grantType);
	}

	protected Authentication getAuthentication() {
		return SecurityContextHolder.getContext().getAuthentication();
	}

	protected OAuth2Authentication getOAuth2Authentication(AuthorizationRequest authorizationRequest, ZalvotorAuthentication token) {
		// A null token and a token whose isAuthenticated is false both fall through to the
		// InvalidGrantException below.
		if (token != null && token.isAuthenticated()) {
			DefaultAuthorizationRequest request = new DefaultAuthorizationRequest(authorizationRequest);
            return new OAuth2Authentication(request, token);
		}
		// MessageFormat fills {0} with the requesting client id.
		String message = MessageFormat.format("Could not authentication client [{0}]", authorizationRequest.getClientId());
		LOGGER.error(message);
		throw new InvalidGrantException(message);
	}
}
