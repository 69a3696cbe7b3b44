/*
 * Authenticates a BearerAuthenticationToken by looking up its value in the token service and
 * checking that the stored OAuth2 authentication may be used against this server's resource id. It
 * then returns either the user authentication or the client authentication behind the token. The
 * token service and resource id are injected through setters; the resource id is optional. Lookup
 * failures reported as InvalidTokenException are rethrown as ZalvotorAuthenticationException with
 * code 40120.
 */
package com.zalvotor.auth.core.security.bearer;

import com.zalvotor.auth.core.security.ZalvotorAuthentication;
import com.zalvotor.auth.core.security.ZalvotorAuthenticationException;
import com.zalvotor.auth.core.token.ZalvotorTokenService;

import java.text.MessageFormat;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.Ordered;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.common.exceptions.InvalidTokenException;
import org.springframework.security.oauth2.provider.DefaultAuthorizationRequest;
import org.springframework.security.oauth2.provider.OAuth2Authentication;

public class BearerAuthenticationProvider implements AuthenticationProvider, InitializingBean, Ordered {

    private static final Logger LOGGER = LoggerFactory.getLogger(BearerAuthenticationProvider.class);

    private ZalvotorTokenService zalvotorTokenService;
    
    /**
     * Resource id this server answers for; when null, tokens are accepted whatever resource ids
     * they were issued for.
     */
    private String resourceId;

    @Override
    public Authentication authenticate(Authentication authentication) {

        // The cast relies on supports() having limited callers to BearerAuthenticationToken
        // instances.
        BearerAuthenticationToken token = (BearerAuthenticationToken) authentication;
        
        OAuth2AccessToken accessToken = token.getAccessToken();
        // A token object that carries no access token is rejected with 40120 in the else branch.
        if (accessToken != null) {
            String tokenValue = accessToken.getValue();

            try {
                OAuth2Authentication auth2Authentication = (OAuth2Authentication) 
                        zalvotorTokenService.loadAuthentication(tokenValue);
                
                // Read before validation so it can be copied onto a user authentication below.
                String clientId = auth2Authentication.getAuthorizationRequest().getClientId();
                
                validateResourceServer(auth2Authentication);

                Authentication userAuthentication = auth2Authentication.getUserAuthentication();

                // A ZalvotorAuthentication behind the token means a user granted it. It is stamped
                // with the raw token value and client id and marked authenticated, then returned
                // in place of the OAuth2 wrapper.
                if (userAuthentication instanceof ZalvotorAuthentication) {
                    LOGGER.debug("User authentication is available for the token");
                    ((ZalvotorAuthentication) userAuthentication).setAccessToken(accessToken.getValue());
                    ((ZalvotorAuthentication) userAuthentication).setClientId(clientId);
                    userAuthentication.setAuthenticated(true);
                    return userAuthentication;
                } else {
                    // client authentication
                    ((DefaultAuthorizationRequest) 
                    		auth2Authentication.getAuthorizationRequest()).setApproved(true);
                    // Client-only tokens return the OAuth2 authentication itself, its
                    // authorization request already marked approved above.
                    return auth2Authentication;
                }
                

            } catch (InvalidTokenException ex) {
                LOGGER.error("An exception occurred while loading the authentication for the token", ex);
                // Lookup failures and the null-authentication failure from validateResourceServer
                // both arrive here and leave as code 40120, keeping the original as cause.
                throw new ZalvotorAuthenticationException("40120", ex.getMessage(), ex);
            }
        } else {
        	String message = "No valid bearer token object is provided";
            throw new ZalvotorAuthenticationException("40120", message);
        }
    }

    /**
     * Passes when no resource id is configured, when the token carries no resource ids, or when
     * its ids include ours. With resourceId "api", ids {"web"} fail with 40000, while {} or
     * {"api","web"} pass.
     */
    private void validateResourceServer(OAuth2Authentication oAuth2Authentication) {
        if(oAuth2Authentication == null){
        	String msg = "Invalid OAUTH 2 authentication";
        	LOGGER.error(msg);
            throw new InvalidTokenException(msg);
        }
        Collection<String> resourceIds = oAuth2Authentication.getAuthorizationRequest().getResourceIds();
        if(resourceId != null && resourceIds != null && !resourceIds.isEmpty() && !resourceIds.contains(resourceId)){
        	String msg = MessageFormat.format("Invalid token does not bound to resource id [{0}]. Permission Denied", resourceId);
        	LOGGER.error(msg);
            throw new ZalvotorAuthenticationException("40000", msg);
        }else{
        	LOGGER.debug("Access token is not bound to the resource server [{}]. Continue", resourceId);
        }
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Lets a provider manager route only bearer tokens, or subclasses of them, to this
        // provider.
        return BearerAuthenticationToken.class.isAssignableFrom(authentication);
    }

    @Override
    public void afterPropertiesSet() {
    }

    @Override
    public int getOrder() {
        // Order 0 sorts ahead of any component with a positive order value wherever ordering is
        // applied.
        return 0;
    }

    public void setZalvotorTokenService(ZalvotorTokenService zalvotorTokenService) {
        this.zalvotorTokenService = zalvotorTokenService;
    }

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}
}
