/*
 * Verifies OAuth2 client credentials carried in an OAuth2ClientToken against a stored record.
 * authenticate loads user details by principal through the injected UserDetailsService, runs the
 * pre-check, compares credentials in the private helper, and runs the post-check. It then returns
 * a fresh authenticated token carrying the loaded authorities. All three collaborators arrive
 * through setters and must be set before authenticate is called, since afterPropertiesSet performs
 * no checks.
 */
package com.zalvotor.auth.core.security.oauth.client;

import com.zalvotor.auth.core.security.ZalvotorAuthenticationException;
import com.zalvotor.auth.core.security.oauth.OAuth2ClientToken;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.Ordered;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * Zalvotor OAuth Authentication Provider for client credentials
 * <br/>
 * Supports the OAuth2ClientToken to verify client credentials.
 */
public class OAuth2ClientAuthenticationProvider implements AuthenticationProvider, InitializingBean, Ordered {
    private static final Logger LOGGER = LoggerFactory.getLogger(OAuth2ClientAuthenticationProvider.class);
    private UserDetailsService userDetailsService;
    private UserDetailsChecker preAuthenticationChecker;
    private UserDetailsChecker postAuthenticationChecker;

    /**
     * The authentication manager routes only OAuth2ClientToken and its subclasses to this
     * provider.
     */
    public boolean supports(Class<?> authentication) {
        return OAuth2ClientToken.class.isAssignableFrom(authentication);
    }

    @Override
    public Authentication authenticate(Authentication authentication) {
        OAuth2ClientToken tempAuthentication = (OAuth2ClientToken) authentication;

        // The principal must be a String; any other type makes this cast throw ClassCastException.
        String username = (String) tempAuthentication.getPrincipal();
        UserDetails userDetails = userDetailsService.loadUserByUsername(username);

        // The account checks bracket the credential comparison, so a pre-check failure stops the
        // flow before the secret is compared.
        preAuthenticationChecker.check(userDetails);
        authenticate(userDetails, tempAuthentication);
        postAuthenticationChecker.check(userDetails);

        // A new token is built instead of changing the input, because the three-argument
        // constructor is what marks it authenticated; its authorities come from the loaded user
        // details.
        return new OAuth2ClientToken(tempAuthentication.getPrincipal(), tempAuthentication.getCredentials(),
                                     userDetails.getAuthorities());
    }

    private void authenticate(UserDetails userDetails, Authentication authentication) {
        // A null secret is rejected with its own code before any comparison, so the String cast
        // below only sees non-null credentials.
        if (authentication.getCredentials() == null) {
            String message = MessageFormat.format("Authentication failed: no credentials provided for principle [{0}]",
                                                  authentication.getPrincipal());
            LOGGER.error(message);
            throw new ZalvotorAuthenticationException("40030", message);
        }
        String receivedHashPassword = (String) authentication.getCredentials();
        if (!credentialsMatch(userDetails.getPassword(), receivedHashPassword)) {
            String message = MessageFormat.format(
                    "Authentication failed: credential does not match stored value for principle [{0}]",
                    authentication.getPrincipal());
            LOGGER.error(message);
            throw new ZalvotorAuthenticationException("40010", message);
        }
    }

    /**
     * Compares the UTF-8 bytes of both values with MessageDigest.isEqual. No hashing happens here,
     * so the received value must already be in the stored form. For example, stored "abc" and
     * received "abc" match, while "abc" and "abd" do not.
     */
    private static boolean credentialsMatch(String storedValue, String receivedValue) {
        Charset utf8 = Charset.forName("UTF-8");
        return MessageDigest.isEqual(storedValue.getBytes(utf8), receivedValue.getBytes(utf8));
    }

    @Override
    public void afterPropertiesSet() {
    }

    @Override
    public int getOrder() {
        return 0;
    }

    public void setUserDetailsService(UserDetailsService userDetailsService) {
        this.userDetailsService = userDetailsService;
    }

    public void setPreAuthenticationChecker(UserDetailsChecker preAuthenticationChecker) {
        this.preAuthenticationChecker = preAuthenticationChecker;
    }

    public void setPostAuthenticationChecker(UserDetailsChecker postAuthenticationChecker) {
        this.postAuthenticationChecker = postAuthenticationChecker;
    }
}
