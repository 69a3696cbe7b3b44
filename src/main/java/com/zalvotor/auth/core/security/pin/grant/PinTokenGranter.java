/*
 * Issues OAuth2 tokens for the PIN grant type by handing the current Authentication, cast to the
 * employee-PIN token, to the shared conversion in ZalvotorTokenGranter.
 */
package com.zalvotor.auth.core.security.pin.grant;

import com.zalvotor.auth.core.beans.TokenGrantType;
import com.zalvotor.auth.core.security.ZalvotorTokenGranter;
import com.zalvotor.auth.core.security.pin.ZalvotorEmployeePinAuthenticationToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.provider.AuthorizationRequest;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;

public class PinTokenGranter extends ZalvotorTokenGranter {

	private static final Logger LOGGER = LoggerFactory.getLogger(PinTokenGranter.class);
	/**
	 * Grant type value under which the base class registers this granter.
	 */
	private static final String GRANT_TYPE = TokenGrantType.PIN.value();

	/**
	 * Protected, so it is built only from a subclass or this package.
	 */
	protected PinTokenGranter(AuthorizationServerTokenServices tokenServices,ClientDetailsService clientDetailsService) {
		super(tokenServices, clientDetailsService,GRANT_TYPE);
	}
	
	@Override
	protected OAuth2Authentication getOAuth2Authentication(AuthorizationRequest authorizationRequest) {
		LOGGER.debug("Get OAuth2Authentication for PIN based authentication");
		// Assumes authentication has already produced an employee-PIN token; any other type fails
		// the cast with ClassCastException.
		Authentication authentication = getAuthentication();
		ZalvotorEmployeePinAuthenticationToken token = (ZalvotorEmployeePinAuthenticationToken) authentication;
		return super.getOAuth2Authentication(authorizationRequest, token);
	}
}
