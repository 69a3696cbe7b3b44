/*
 * Issues OAuth2 tokens for the passcode grant type. The constructor registers that grant type with
 * ZalvotorTokenGranter. Each request pairs the authorization request with the authentication
 * returned by the inherited getAuthentication(), narrowed to a PasscodeAuthenticationToken, and
 * passes both to the base class's two-argument getOAuth2Authentication.
 */
package com.zalvotor.auth.core.security.passcode.grant;

import com.zalvotor.auth.core.beans.TokenGrantType;
import com.zalvotor.auth.core.security.ZalvotorTokenGranter;
import com.zalvotor.auth.core.security.passcode.PasscodeAuthenticationToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.provider.AuthorizationRequest;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;

/**
 * Zalvotor Passcode token granter.
 */
public class PasscodeTokenGranter extends ZalvotorTokenGranter {
    private static final Logger LOGGER = LoggerFactory.getLogger(PasscodeTokenGranter.class);
    private static final String GRANT_TYPE = TokenGrantType.PASSCODE.value();

    protected PasscodeTokenGranter(AuthorizationServerTokenServices tokenServices, ClientDetailsService clientDetailsService) {
        super(tokenServices, clientDetailsService, GRANT_TYPE);
    }

    @Override
    protected OAuth2Authentication getOAuth2Authentication(AuthorizationRequest authorizationRequest) {
        LOGGER.debug("Get OAuth2Authentication for PASSCODE based authentication");
        Authentication authentication = getAuthentication();
        // Whatever getAuthentication() returns must be a PasscodeAuthenticationToken, because any
        // other type makes this cast throw ClassCastException before a token is issued.
        PasscodeAuthenticationToken token = (PasscodeAuthenticationToken) authentication;
        return super.getOAuth2Authentication(authorizationRequest, token);
    }
}
