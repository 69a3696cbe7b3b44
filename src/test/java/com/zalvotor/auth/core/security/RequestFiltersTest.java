/*
 * Exercises the request-level security components wired in the Spring context. Bearer tokens come
 * from real password grants and are run through the bearer filter. The access deny filter and
 * filters that throw are run behind the exception translation filter, and the role voter is asked
 * about one attribute at a time. Each test creates its own client and user under unique names, so
 * no test relies on data from another. Refusals are checked by their error code and, for filters,
 * by the chain never receiving the request.
 */
package com.zalvotor.auth.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvotor.auth.core.AbstractContextTest;
import com.zalvotor.auth.core.security.bearer.BearerAuthenticationFilter;
import com.zalvotor.auth.core.security.filter.AccessDenyFilter;
import com.zalvotor.auth.core.security.light.ZalvotorAuthenticationToken;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.common.OAuth2AccessToken;

/**
 * Bearer authentication of a request, access deny and error translation, role voting.
 */
public class RequestFiltersTest extends AbstractContextTest {

    /**
     * The four components under test are the context's own beans, not instances built in the test.
     */
    @Autowired
    private BearerAuthenticationFilter bearerAuthenticationFilter;

    @Autowired
    private AccessDenyFilter accessDenyFilter;

    @Autowired
    private ZalvotorExceptionTranslationFilter exceptionTranslationFilter;

    @Autowired
    private ZalvotorRoleVoter roleVoter;

    @Test
    public void bearerRequestIsAuthenticatedAndGoesOn() throws Exception {
        // The last client argument is auth-core here; a client created with other-api there
        // instead has its token refused with 40000 in the next test.
        String clientId = client(unique("api"), "password", "read", "auth-core").getClientId();
        String username = unique("bea");
        user(username, "pw", null, "m-bearer");
        // The token comes from a real password grant, so the filter must find it among tokens
        // actually issued.
        OAuth2AccessToken token = grant("password", clientId, "username", username, "password", "pw");
        MockFilterChain chain = new MockFilterChain();

        bearerAuthenticationFilter.doFilter(bearer(token.getValue()), new MockHttpServletResponse(), chain);

        // A MockFilterChain only records a request once a filter passes it on, so a non-null
        // request shows the filter let it through.
        assertNotNull(chain.getRequest());
        // After passing, the security context holds a ZalvotorAuthentication carrying the user
        // name, the raw token value and the client that requested the grant.
        ZalvotorAuthentication authentication = (ZalvotorAuthentication) SecurityContextHolder.getContext()
                .getAuthentication();
        assertEquals(username, authentication.getName());
        assertEquals(token.getValue(), authentication.getAccessToken());
        assertEquals(clientId, authentication.getClientId());
    }

    @Test
    public void unknownExpiredAndForeignTokensAreRefused() throws Exception {
        // A value that was never issued is refused with 40120, the same code the expired token
        // gets below.
        assertBearerRefused("no-such-token", "40120");

        String username = unique("bea");
        user(username, "pw", null, "m-bearer");
        String shortLived = client(unique("short"), "password", "read", null).getClientId();
        // Validity is set to 1 before the grant, so the token issued next expires one second after
        // issue.
        jdbc().update("UPDATE OAUTH_CLIENT_DETAILS SET ACCESS_TOKEN_VALIDITY = 1 WHERE CLIENT_ID = ?", shortLived);
        OAuth2AccessToken expiring = grant("password", shortLived, "username", username, "password", "pw");
        String foreign = client(unique("other"), "password", "read", "other-api").getClientId();
        OAuth2AccessToken foreignToken = grant("password", foreign, "username", username, "password", "pw");
        // 1100 ms is 100 ms past the one-second validity, so the expiring token is out of date
        // when checked; the foreign client's validity was left unchanged.
        Thread.sleep(1100);

        assertBearerRefused(expiring.getValue(), "40120");
        // The foreign token has not expired but belongs to a client created with other-api, so it
        // gets 40000 rather than the expiry code.
        assertBearerRefused(foreignToken.getValue(), "40000");
    }

    @Test
    public void unauthenticatedRequestIsDeniedWithJsonOrXmlError() throws Exception {
        // With no authentication in the context and no Accept header, the denial comes back as
        // JSON with status 401.
        MockHttpServletResponse json = translate(new MockHttpServletRequest("GET", "/orders"), accessDenyFilter);
        assertEquals(401, json.getStatus());
        assertEquals("application/json", json.getContentType());
        assertTrue(json.getContentAsString(), json.getContentAsString().contains("\"code\":\"40000\""));

        MockHttpServletRequest xmlRequest = new MockHttpServletRequest("GET", "/orders");
        // Asking for application/xml changes only the body format; status 401 and code 40000 stay
        // the same.
        xmlRequest.addHeader("Accept", "application/xml");
        MockHttpServletResponse xml = translate(xmlRequest, accessDenyFilter);
        assertEquals(401, xml.getStatus());
        assertTrue(xml.getContentAsString(), xml.getContentAsString().contains("<code>40000</code>"));

        // Once an authenticated user is in the context, the same filter passes the request on
        // instead of failing.
        login(authenticatedUser("ROLE_CASHIER"));
        MockFilterChain chain = new MockFilterChain();
        accessDenyFilter.doFilter(new MockHttpServletRequest("GET", "/orders"), new MockHttpServletResponse(), chain);
        assertNotNull(chain.getRequest());
    }

    @Test
    public void otherFailuresAreTranslatedToTheirCodes() throws Exception {
        // Each failure is thrown straight from the filter; the last two both give status 500 but
        // different codes, 40060 and 40400, so only the code tells them apart.
        assertTranslated(new BadCredentialsException("bad"), "40010", 401);
        assertTranslated(new AccessDeniedException("denied"), "40050", 403);
        assertTranslated(new IllegalArgumentException("wrong"), "40060", 500);
        assertTranslated(new IllegalStateException("broken"), "40400", 500);
    }

    @Test
    public void roleVoterGrantsMatchingAuthorityAndSuperUserOnly() throws Exception {
        Authentication cashier = authenticatedUser("ROLE_CASHIER");
        // ROLE_ attributes are compared with the user's authorities: one the user holds grants,
        // one it lacks denies, and an attribute without the prefix, such as orders.read, makes the
        // voter abstain.
        assertEquals(AccessDecisionVoter.ACCESS_GRANTED, vote(cashier, "ROLE_CASHIER"));
        assertEquals(AccessDecisionVoter.ACCESS_DENIED, vote(cashier, "ROLE_MANAGER"));
        assertEquals(AccessDecisionVoter.ACCESS_ABSTAIN, vote(cashier, "orders.read"));

        // A user holding the.royal.permission.all is granted a ROLE_ attribute it does not itself
        // hold.
        assertEquals(AccessDecisionVoter.ACCESS_GRANTED, vote(authenticatedUser("the.royal.permission.all"),
                "ROLE_MANAGER"));
    }

    /**
     * Creates a user with the single given permission and authenticates it through the real
     * manager, so the result carries the authorities a login would give.
     */
    private Authentication authenticatedUser(String permission) throws Exception {
        String username = unique("voter");
        user(username, "pw", null, "m-vote", permission);
        return authenticationManager.authenticate(new ZalvotorAuthenticationToken(username, "pw", null));
    }

    /**
     * Wraps the one attribute in a list and passes null as the secured object, so the vote depends
     * only on the authentication and the attribute.
     */
    private int vote(Authentication authentication, String attribute) {
        Collection<ConfigAttribute> attributes = SecurityConfig.createList(attribute);
        return roleVoter.vote(authentication, null, attributes);
    }

    private static MockHttpServletRequest bearer(String token) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/orders");
        // The header value is the word Bearer, one space, then the raw token.
        request.addHeader("Authorization", "Bearer " + token);
        return request;
    }

    /**
     * Expects the filter call to fail with the code, then checks that the chain got no request and
     * the context holds no authentication, so a refused token leaves nothing behind.
     */
    private void assertBearerRefused(String token, String code) throws Exception {
        MockFilterChain chain = new MockFilterChain();
        assertErrorCode(code, () -> bearerAuthenticationFilter.doFilter(bearer(token), new MockHttpServletResponse(),
                chain));
        assertNull(chain.getRequest());
        assertNull(SecurityContextHolder.getContext().getAuthentication());
    }

    /** The exception translation filter in front of the filter, as in the server's chain. */
    private MockHttpServletResponse translate(MockHttpServletRequest request, final Filter filter) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The inner filter gets a fresh MockFilterChain, so anything it throws propagates into the
        // translation filter, which writes the error into the response returned here.
        exceptionTranslationFilter.doFilter(request, response, new FilterChain() {
            @Override
            public void doFilter(ServletRequest req, ServletResponse resp) throws IOException, ServletException {
                filter.doFilter(req, resp, new MockFilterChain());
            }
        });
        return response;
    }

    private void assertTranslated(final RuntimeException failure, String code, int status) throws Exception {
        // A filter that throws the given failure on every request; init and destroy have empty
        // bodies since only doFilter matters.
        MockHttpServletResponse response = translate(new MockHttpServletRequest("GET", "/orders"), new Filter() {
            @Override
            public void init(javax.servlet.FilterConfig config) {
            }

            @Override
            public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) {
                throw failure;
            }

            @Override
            public void destroy() {
            }
        });
        assertEquals(status, response.getStatus());
        // Only the JSON form is checked, since the request carries no Accept header.
        assertTrue(response.getContentAsString(), response.getContentAsString().contains("\"code\":\"" + code + "\""));
    }
}
