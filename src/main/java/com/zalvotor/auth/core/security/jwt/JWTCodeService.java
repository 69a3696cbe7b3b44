/*
 * Defines validating a JWTAuthenticationToken and filling it with user information, each returning
 * a Keycloak AccessToken.
 */
package com.zalvotor.auth.core.security.jwt;

import org.keycloak.representations.AccessToken;

public interface JWTCodeService {
	public AccessToken validateJwtToken(JWTAuthenticationToken token);
	public AccessToken populateJwtTokenWithUserInfo(JWTAuthenticationToken token);
}
