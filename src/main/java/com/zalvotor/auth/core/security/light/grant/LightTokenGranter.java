package com.zalvotor.auth.core.security.light.grant;

import com.zalvotor.auth.core.beans.TokenGrantType;
import com.zalvotor.auth.core.security.ZalvotorTokenGranter;
import com.zalvotor.auth.core.security.light.ZalvotorAuthenticationToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.provider.AuthorizationRequest;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;

/**
 * {@link org.springframework.security.oauth2.provider.TokenGranter} for Custom MWS token
 * generation. This service adds additional validation in terms of the username and password validation
 * for each of the request received for authentication. Basic authentication provides this functionality.
 * <p/>
 * There is a two part to this authentication:<br/>
 * 1) Authentication of user and second user where available and prepare a temporary token object
 * 2) Populate the {@link org.springframework.security.oauth2.provider.OAuth2Authentication}
 * by passing the token received from earlier block.
 * <p/>
 */
public class LightTokenGranter extends ZalvotorTokenGranter {

    /**
     * Requests with this grant type value are routed to this granter.
     */
    public static final String GRANT_TYPE = TokenGrantType.MWS_BASIC.value();
    private static final Logger LOGGER = LoggerFactory.getLogger(
            LightTokenGranter.class);

    public LightTokenGranter(
            AuthorizationServerTokenServices tokenServices,
            ClientDetailsService clientDetailsService) {
        super(tokenServices, clientDetailsService, GRANT_TYPE);
    }

    /**
     * Authentication has already been done by the light provider. This only wraps the resulting
     * token into an OAuth2Authentication. The cast throws ClassCastException if getAuthentication
     * returns any other token type.
     */
    @Override
    protected OAuth2Authentication getOAuth2Authentication(
            AuthorizationRequest authorizationRequest) {
        LOGGER.debug("Get OAuth2Authentication for MWS-Basic based authentication");
        Authentication authentication = getAuthentication();
        ZalvotorAuthenticationToken token = (ZalvotorAuthenticationToken) authentication;
        return super.getOAuth2Authentication(authorizationRequest, token);
    }

}
