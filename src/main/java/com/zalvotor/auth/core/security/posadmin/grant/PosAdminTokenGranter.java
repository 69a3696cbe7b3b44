/*
 * Issues OAuth2 access tokens for the posadmin grant type on top of the shared granter base class.
 * getOAuth2Authentication casts the result of getAuthentication to a PosAdminAuthenticationToken
 * and pairs it with a copy of the incoming request. grant lets the parent produce the token, then
 * overwrites that token's scope with the scopes carried by the same authentication. Both methods
 * cast, so getAuthentication must yield a PosAdminAuthenticationToken, and grant also needs the
 * parent to return a DefaultOAuth2AccessToken.
 */
package com.zalvotor.auth.core.security.posadmin.grant;

import com.zalvotor.auth.core.beans.TokenGrantType;
import com.zalvotor.auth.core.security.ZalvotorTokenGranter;
import com.zalvotor.auth.core.security.posadmin.PosAdminAuthenticationToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.AuthorizationRequest;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.DefaultAuthorizationRequest;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;

public class PosAdminTokenGranter extends ZalvotorTokenGranter {

	private static final Logger LOGGER = LoggerFactory.getLogger(PosAdminTokenGranter.class);
	private static final String GRANT_TYPE = TokenGrantType.POSADMIN.value();

	public PosAdminTokenGranter(AuthorizationServerTokenServices tokenServices,
			ClientDetailsService clientDetailsService) {
		// Passing GRANT_TYPE binds this granter to the posadmin grant type value held by
		// TokenGrantType.
		super(tokenServices, clientDetailsService, GRANT_TYPE);
	}

	protected OAuth2Authentication getOAuth2Authentication(AuthorizationRequest authorizationRequest) {
		LOGGER.debug("Get OAuth2Authentication for PosAdmin based authentication");
		Authentication authentication = getAuthentication();
		// The cast throws ClassCastException if the current authentication is of any other type.
		PosAdminAuthenticationToken token = (PosAdminAuthenticationToken) authentication;
		// The request is copied into a new DefaultAuthorizationRequest instead of being passed on
		// as given.
		DefaultAuthorizationRequest request = new DefaultAuthorizationRequest(authorizationRequest);
		return new OAuth2Authentication(request, token);
	}

	
	@Override
	public OAuth2AccessToken grant(String grantType, AuthorizationRequest authorizationRequest) {
		
		LOGGER.debug("Grant access with custom scope specific to posadmin");
	
		OAuth2AccessToken oAuth2AccessToken = super.grant(grantType, authorizationRequest);
		
		// A null token from the parent is returned as null before the authentication is read or
		// cast.
		if (oAuth2AccessToken == null) {
			LOGGER.debug("This granter does not handle the provided grant type [{}]",grantType);
			return null;
		}
		
		Authentication authentication = getAuthentication();
		PosAdminAuthenticationToken token = (PosAdminAuthenticationToken) authentication;
		// The cast relies on the parent building a DefaultOAuth2AccessToken, the type that offers
		// setScope.
		DefaultOAuth2AccessToken defaultOAuth2AccessToken = (DefaultOAuth2AccessToken) oAuth2AccessToken;
		
		// Replace the token scope with the scopes of the posadmin authentication
		defaultOAuth2AccessToken.setScope(token.getScopes());
		
        // The same instance the parent returned is handed back, now carrying the posadmin scopes.
        return defaultOAuth2AccessToken;
	}



}
