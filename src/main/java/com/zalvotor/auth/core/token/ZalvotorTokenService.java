package com.zalvotor.auth.core.token;

import org.springframework.security.core.Authentication;

/**
 * Loads the authentication an access token was issued for.
 */
public interface ZalvotorTokenService {

    /**
     * Takes the token's string value, as OAuth2AccessToken.getValue() returns it.
     */
    Authentication loadAuthentication(String accessTokenValue);
}
