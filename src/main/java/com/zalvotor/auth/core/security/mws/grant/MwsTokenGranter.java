/*
 * Issues OAuth2 tokens for the MWS grant type. The constructor registers that grant type with the
 * shared ZalvotorTokenGranter base. Each request then pairs the authorization request with the
 * authentication returned by the inherited getAuthentication(), narrowed to a
 * ZalvotorMwsAuthenticationToken, and hands both to the base class's two-argument
 * getOAuth2Authentication. The class adds no checks of its own.
 */
package com.zalvotor.auth.core.security.mws.grant;

import com.zalvotor.auth.core.beans.TokenGrantType;
import com.zalvotor.auth.core.security.ZalvotorTokenGranter;
import com.zalvotor.auth.core.security.mws.ZalvotorMwsAuthenticationToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.provider.AuthorizationRequest;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;

public class MwsTokenGranter extends ZalvotorTokenGranter {
    private static final Logger LOGGER = LoggerFactory.getLogger(MwsTokenGranter.class);
    private static final String GRANT_TYPE = TokenGrantType.MWS.value();

    protected MwsTokenGranter(AuthorizationServerTokenServices tokenServices, ClientDetailsService clientDetailsService) {
        super(tokenServices, clientDetailsService, GRANT_TYPE);
    }

    @Override
    protected OAuth2Authentication getOAuth2Authentication(AuthorizationRequest authorizationRequest) {
        LOGGER.debug("Get OAuth2Authentication for MWS based authentication");
        Authentication authentication = getAuthentication();
        // Whatever getAuthentication() returns must be a ZalvotorMwsAuthenticationToken, because
        // any other type makes this cast throw ClassCastException before a token is issued.
        ZalvotorMwsAuthenticationToken token = (ZalvotorMwsAuthenticationToken) authentication;
        return super.getOAuth2Authentication(authorizationRequest, token);
    }
}
