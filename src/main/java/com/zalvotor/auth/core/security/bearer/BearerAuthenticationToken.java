/*
 * Carries a raw OAuth2 access token from the bearer filter to the bearer provider as a Spring
 * Security Authentication. It exposes the token value as both credentials and name, its type as
 * principal, and its additional information as details.
 */
package com.zalvotor.auth.core.security.bearer;

import java.util.Collection;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.common.OAuth2AccessToken;

public class BearerAuthenticationToken implements Authentication {

    private final OAuth2AccessToken accessToken;
    
    /**
     * Starts false and changes only through setAuthenticated.
     */
    private boolean authenticated;

    /**
     * getCredentials, getDetails, getPrincipal and getName all read through the given token, so
     * they throw if it is null.
     */
    public BearerAuthenticationToken(OAuth2AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public OAuth2AccessToken getAccessToken() {
        return accessToken;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        throw new UnsupportedOperationException("This operation is not supported yet");
    }

    @Override
    public Object getCredentials() {
        return accessToken.getValue();
    }

    @Override
    public Object getDetails() {
        return accessToken.getAdditionalInformation();
    }

    @Override
    public Object getPrincipal() {
        return accessToken.getTokenType();
    }

    @Override
    public boolean isAuthenticated() {
        return authenticated;
    }

    @Override
    public void setAuthenticated(boolean isAuthenticated) {
        this.authenticated = isAuthenticated;
    }

    @Override
    public String getName() {
        return accessToken.getValue();
    }
}
