/*
 * Chooses how an OAuth2 authentication is turned into a key. extractKey walks keyGeneratorList in
 * list order and hands the authentication to the first ZalvotorKeyGenerator whose supports accepts
 * the user authentication; if none does, defaultKeyGenerator is used. Both collaborators arrive
 * through setters and must be set before extractKey is called, because neither is checked for
 * null.
 */
package com.zalvotor.auth.core.security;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.AuthenticationKeyGenerator;

public class KeyGeneratorFactory implements AuthenticationKeyGenerator{
	private static final Logger LOGGER = LoggerFactory.getLogger(KeyGeneratorFactory.class);
	
	private List<ZalvotorKeyGenerator> keyGeneratorList;
	
	private AuthenticationKeyGenerator defaultKeyGenerator;
	
	@Override
	public String extractKey(OAuth2Authentication authentication) {
		// This is null for a client-only authentication, and the base supports then returns false,
		// so the default generator handles it.
		Authentication userAuthentication = authentication.getUserAuthentication();
		for (ZalvotorKeyGenerator zalvotorKeyGenerator : keyGeneratorList) {
			if (zalvotorKeyGenerator.supports(userAuthentication)) {
				LOGGER.debug("Using [{}] to generate the unique key for the authentication", zalvotorKeyGenerator.getClass().getSimpleName());
				return zalvotorKeyGenerator.extractKey(authentication);
			}
		}
		LOGGER.debug("Using default key generator to generate the unique for the authentication");
		return defaultKeyGenerator.extractKey(authentication);
	}

	public void setKeyGeneratorList(List<ZalvotorKeyGenerator> keyGeneratorList) {
		this.keyGeneratorList = keyGeneratorList;
	}

	public void setDefaultKeyGenerator(AuthenticationKeyGenerator defaultKeyGenerator) {
		this.defaultKeyGenerator = defaultKeyGenerator;
	}
	
}
