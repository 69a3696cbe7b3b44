/*
 * Acts as a catch-all rejection step: any request that reaches it without an authenticated
 * Authentication in the security context is refused with code 40000. It relies on earlier filters
 * having put an authentication in the context. Requests that already carry one are not processed
 * here and pass on down the chain.
 */
package com.zalvotor.auth.core.security.filter;

import com.zalvotor.auth.core.security.ZalvotorAuthenticationException;

import java.io.IOException;
import java.text.MessageFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;

public class AccessDenyFilter extends AbstractAuthenticationProcessingFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(AccessDenyFilter.class);

    public AccessDenyFilter() {
        super("/access/deny");
    }

    /**
     * The path passed to the constructor is not consulted; the decision rests only on the context,
     * so a present but unauthenticated Authentication counts the same as none.
     */
    @Override
    protected boolean requiresAuthentication(HttpServletRequest request, HttpServletResponse response) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        boolean requires = (authentication == null || !authentication.isAuthenticated());
        if (requires) {
            LOGGER.info("Authentication is not found in the context");
        }
        return requires;
    }

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) 
    		throws IOException, ServletException {
        // This method never returns normally; the URI appears both in the logged message and in
        // the additional detail carried by the exception.
        String requestURI = request.getRequestURI();
        String message = MessageFormat.format("Access Denied to the request {0}", requestURI);
        LOGGER.error(message);
        String additionalMessage = MessageFormat.format(
        		"Since no filters authenticated the incoming request, denying access to resource [{0}]", 
        		requestURI);
        throw new ZalvotorAuthenticationException("40000", message, additionalMessage);
    }
}
