/*
 * Turns an Authorization header that starts with "Bearer" into a BearerAuthenticationToken and
 * hands it to the configured authentication manager. requiresAuthentication picks requests from
 * the header alone. attemptAuthentication cuts the token text out of the header and leaves the
 * checking to the manager. On success the superclass records the result, then the request
 * continues down the chain.
 */
package com.zalvotor.auth.core.security.bearer;

import com.zalvotor.auth.core.security.ZalvotorAuthenticationException;

import java.io.IOException;
import java.text.MessageFormat;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;

public class BearerAuthenticationFilter extends AbstractAuthenticationProcessingFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(BearerAuthenticationFilter.class);

    public BearerAuthenticationFilter() {
        super("/oauth/token");
    }

	/**
	 * Overriding this replaces the superclass path match, so the "/oauth/token" path given in the
	 * constructor does not select requests. Any request whose header begins with the
	 * case-sensitive prefix "Bearer" is processed.
	 */
	@Override
    protected boolean requiresAuthentication(HttpServletRequest request, HttpServletResponse response) {
        String bearerHeader = request.getHeader("Authorization");
        if (bearerHeader != null && bearerHeader.startsWith("Bearer")) {
            return true;
        }
        return false;
    }

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) 
    		throws IOException, ServletException {
        LOGGER.debug("Attempting to authenticate bearer/access token");
        String header = request.getHeader("Authorization");
        // Skips the prefix plus one separator character, so startIndex is 7. "Bearer abc" (length
        // 10) yields "abc", while "Bearer" or "Bearer " (length 6 or 7) fail the check below with
        // code 40120.
        int startIndex = "Bearer".length() + 1 ;
        int endIndex = header.length() ;

        if (startIndex < 0 || startIndex >= endIndex) {
        	String msg = MessageFormat.format("Invalid bearer token request received: [{0}]", header);
        	LOGGER.error(msg);
        	throw new ZalvotorAuthenticationException("40120", msg);
        }
        
        String authValue = header.substring(startIndex) ;
        
        OAuth2AccessToken accessToken = new DefaultOAuth2AccessToken(authValue);
        BearerAuthenticationToken token = new BearerAuthenticationToken(accessToken);
        return getAuthenticationManager().authenticate(token);
    }

    @Override
    protected void successfulAuthentication(HttpServletRequest request, HttpServletResponse response, 
            FilterChain chain, Authentication authResult) throws IOException, ServletException {
        // Without the chain call below, the superclass would end the request here after success;
        // continuing lets the authenticated request reach its target.
        super.successfulAuthentication(request, response, chain, authResult);
        chain.doFilter(request, response);
    }
}
