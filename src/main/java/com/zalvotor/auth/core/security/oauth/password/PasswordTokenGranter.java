/*
 * Handles the resource-owner password grant with an extra pin parameter. getOAuth2Authentication
 * reads username, password and pin from the request parameters and wraps them in a
 * ZalvotorAuthenticationToken for the authentication manager. On success, the request is copied
 * without its password and stored in the resulting OAuth2Authentication. Otherwise an
 * InvalidGrantException is thrown.
 */
package com.zalvotor.auth.core.security.oauth.password;

import com.zalvotor.auth.core.security.light.ZalvotorAuthenticationToken;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.common.exceptions.InvalidGrantException;
import org.springframework.security.oauth2.provider.AuthorizationRequest;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.DefaultAuthorizationRequest;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.password.ResourceOwnerPasswordTokenGranter;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;

public class PasswordTokenGranter extends ResourceOwnerPasswordTokenGranter {
    private static final Logger LOGGER = LoggerFactory.getLogger(PasswordTokenGranter.class);
    /**
     * Kept here so the override can call the same manager that was given to the parent
     * constructor.
     */
    private final AuthenticationManager authenticationManager;

    public PasswordTokenGranter(AuthenticationManager authenticationManager, AuthorizationServerTokenServices tokenServices,
                                ClientDetailsService clientDetailsService) {
        super(authenticationManager, tokenServices, clientDetailsService);
        this.authenticationManager = authenticationManager;
    }

    @Override
    protected OAuth2Authentication getOAuth2Authentication(AuthorizationRequest clientToken) {
        Map<String, String> parameters = clientToken.getAuthorizationParameters();
        // A missing parameter comes back from the map as null and is passed into the token
        // unchanged.
        String username = parameters.get("username");
        String password = parameters.get("password");
        String pin = parameters.get("pin");

        Authentication userAuth = new ZalvotorAuthenticationToken(username, password, pin);

        // authenticate first provider that supports it
        userAuth = authenticationManager.authenticate(userAuth);

        // A null or unauthenticated result falls through to the exception below; exceptions thrown
        // by the manager itself propagate unchanged.
        if (userAuth != null && userAuth.isAuthenticated()) {
            // drop the clear text password from the request kept with the authentication
            DefaultAuthorizationRequest request = new DefaultAuthorizationRequest(clientToken);
            request.remove(Arrays.asList("password"));

            return new OAuth2Authentication(request, userAuth);
        }
        // Only the username goes into the message, so the password never reaches the log.
        String msg = MessageFormat.format("Could not authenticate user: [{0}]", username);
        LOGGER.error(msg);
        throw new InvalidGrantException(msg);
    }
}
