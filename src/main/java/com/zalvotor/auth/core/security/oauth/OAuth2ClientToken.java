/*
 * Carries an OAuth2 client's id and secret as a Spring username/password token, with the id as
 * principal and the secret as credentials. Both are also kept in fields of its own, exposed
 * through getClientId and getClientSecret.
 */
package com.zalvotor.auth.core.security.oauth;

import java.util.Collection;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class OAuth2ClientToken extends UsernamePasswordAuthenticationToken {
    private final Object clientId;
    private Object clientSecret;

    public OAuth2ClientToken(Object clientId, Object clientSecret) {
        super(clientId, clientSecret);
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /**
     * Used after verification: Spring's three-argument constructor marks the token authenticated
     * with the given authorities, while the two-argument one leaves it unauthenticated.
     */
    public OAuth2ClientToken(Object clientId, Object clientSecret, Collection<? extends GrantedAuthority> authorities) {
        super(clientId, clientSecret, authorities);
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public Object getClientId() {
        return clientId;
    }

    public Object getClientSecret() {
        return clientSecret;
    }

}
