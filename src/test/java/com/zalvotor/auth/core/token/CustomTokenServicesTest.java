/*
 * Tests how a Spring Security OAuth2 token service issues, refreshes, reuses, extends, replaces,
 * lists and removes tokens, using helpers inherited from AbstractContextTest to register clients
 * and users and to request grants. Each test registers its own client under an id from
 * unique(...), and where a user is needed, its own user. passwordToken registers a client allowed
 * password and refresh_token, creates a user, stores that user's name and id in the fields, and
 * returns the token from a password grant. Later assertions in the same test read those fields.
 * The test that turns off refresh-token reuse on the shared tokenServices turns it back on in a
 * finally block.
 */
package com.zalvotor.auth.core.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvotor.auth.core.AbstractContextTest;
import com.zalvotor.auth.core.beans.AuthUser;
import com.zalvotor.auth.core.beans.to.TokenTO;
import com.zalvotor.auth.core.dao.store.CustomTokenStore;
import com.zalvotor.auth.core.security.oauth.OAuth2ClientToken;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.OAuth2Authentication;

/**
 * Client authentication and the client_credentials grant, the refresh_token grant, the
 * token issuing rules of CustomTokenServices, and a user's tokens listed and removed.
 */
public class CustomTokenServicesTest extends AbstractContextTest {

    @Test
    public void authenticatedClientGetsClientCredentialsToken() {
        String clientId = unique("svc");
        client(clientId, "client_credentials", "read", null);

        // The client logs in with the secret it was registered with before asking for a
        // client_credentials token; the next assertion checks that this login carries exactly one
        // authority, ROLE_CLIENT.
        Authentication client = login(new OAuth2ClientToken(clientId, "secret"));
        OAuth2AccessToken token = grant("client_credentials", clientId);

        assertEquals(Collections.singleton("ROLE_CLIENT"), AuthorityUtils.authorityListToSet(client.getAuthorities()));
        // A client_credentials token has no user behind it, so the authentication loaded back from
        // its value must be client-only.
        assertTrue(tokenServices.loadAuthentication(token.getValue()).isClientOnly());
    }

    @Test
    public void wrongSecretIsRefused() throws Exception {
        String clientId = unique("svc");
        client(clientId, "client_credentials", "read", null);
        // Any secret other than the registered "secret" must make the authentication manager fail
        // with error code 40010.
        assertErrorCode("40010", () -> authenticationManager.authenticate(new OAuth2ClientToken(clientId, "guess")));
    }

    @Test
    public void refreshTokenGrantIssuesNewAccessTokenWithTheSameRefreshToken() throws Exception {
        String clientId = unique("app");
        OAuth2AccessToken first = passwordToken(clientId, "read,write", "read write");

        // No scope is passed, so the refresh keeps the original "read write" scope.
        OAuth2AccessToken refreshed = grant("refresh_token", clientId, "refresh_token", first.getRefreshToken().getValue());

        assertNotEquals(first.getValue(), refreshed.getValue());
        // Reuse is on here, so the refresh token stays the same while the access token value
        // changes and the old access token can no longer be read.
        assertEquals(first.getRefreshToken().getValue(), refreshed.getRefreshToken().getValue());
        assertNull(tokenServices.readAccessToken(first.getValue()));
        // Asking for "read", a subset of the granted "read write", narrows both the returned token
        // and the authorization request stored behind it.
        OAuth2AccessToken narrowed = grant("refresh_token", clientId, "refresh_token", first.getRefreshToken().getValue(),
                "scope", "read");
        assertEquals(Collections.singleton("read"), narrowed.getScope());
        assertEquals(Collections.singleton("read"), tokenServices.loadAuthentication(narrowed.getValue())
                .getAuthorizationRequest().getScope());
    }

    @Test
    public void refreshIsRefusedForAnotherClientAndForAWiderScope() throws Exception {
        String clientId = unique("app");
        // The client may hold read, write and admin, but this token was granted only "read write".
        // A refresh that asks for "read admin" is therefore wider than the original grant, even
        // though the client could hold admin.
        OAuth2AccessToken first = passwordToken(clientId, "read,write,admin", "read write");
        String other = unique("other");
        client(other, "refresh_token", "read", null);
        String refreshToken = first.getRefreshToken().getValue();

        // A valid refresh token presented by a client other than the one it was issued to must
        // fail with 40140.
        assertRefreshRefused(other, "refresh_token", refreshToken);
        assertRefreshRefused(clientId, "refresh_token", refreshToken, "scope", "read admin");
    }

    @Test
    public void refreshWithoutReuseGivesNewRefreshToken() throws Exception {
        String clientId = unique("app");
        OAuth2AccessToken first = passwordToken(clientId, "read", "read");
        // The next grant must hand out a new refresh token. The finally block sets reuse back to
        // true so other tests see it on again.
        tokenServices.setReuseRefreshToken(false);
        try {
            OAuth2AccessToken refreshed = grant("refresh_token", clientId, "refresh_token", first.getRefreshToken().getValue());

            assertNotEquals(first.getRefreshToken().getValue(), refreshed.getRefreshToken().getValue());
            // Once the refresh token has been rotated, the old one is refused.
            assertRefreshRefused(clientId, "refresh_token", first.getRefreshToken().getValue());
        } finally {
            tokenServices.setReuseRefreshToken(true);
        }
    }

    @Test
    public void existingValidTokenIsReturned() throws Exception {
        String clientId = unique("app");
        OAuth2AccessToken first = passwordToken(clientId, "read", "read");

        // A second password grant for the same user and client, made while the first token is
        // still valid, returns the first token instead of issuing a new one.
        OAuth2AccessToken second = grant("password", clientId, "username", username, "password", "pw");

        assertEquals(first.getValue(), second.getValue());
    }

    @Test
    public void tokenInsideTheBufferGetsTheLifeline() throws Exception {
        String clientId = unique("short");
        client(clientId, "password", "read", null);
        // An access-token validity of 100 seconds, set straight in the table, puts the first token
        // inside the service's renewal buffer at once. The second grant must then return the same
        // value with its expiry pushed past 3600 seconds, and the stored token must show the same
        // extension.
        jdbc().update("UPDATE OAUTH_CLIENT_DETAILS SET ACCESS_TOKEN_VALIDITY = 100 WHERE CLIENT_ID = ?", clientId);
        username = unique("tim");
        user(username, "pw", null, "m-tok");
        OAuth2AccessToken first = grant("password", clientId, "username", username, "password", "pw");

        OAuth2AccessToken extended = grant("password", clientId, "username", username, "password", "pw");

        assertEquals(first.getValue(), extended.getValue());
        assertTrue(extended.getExpiresIn() > 3600);
        assertTrue(tokenServices.readAccessToken(first.getValue()).getExpiresIn() > 3600);
    }

    @Test
    public void expiredTokenIsReplaced() throws Exception {
        String clientId = unique("short");
        client(clientId, "password", "read", null);
        // With a validity of 1 second and a sleep of 1100 ms, the first token has expired by the
        // second grant, so it is replaced and deleted.
        jdbc().update("UPDATE OAUTH_CLIENT_DETAILS SET ACCESS_TOKEN_VALIDITY = 1 WHERE CLIENT_ID = ?", clientId);
        username = unique("eve");
        user(username, "pw", null, "m-tok");
        OAuth2AccessToken first = grant("password", clientId, "username", username, "password", "pw");
        Thread.sleep(1100);

        OAuth2AccessToken second = grant("password", clientId, "username", username, "password", "pw");

        assertNotEquals(first.getValue(), second.getValue());
        assertNull(tokenServices.readAccessToken(first.getValue()));
    }

    @Test
    public void usersTokensAreListedAndRemoved() throws Exception {
        String clientId = unique("list");
        OAuth2AccessToken token = passwordToken(clientId, "read", "read");
        OAuth2Authentication authentication = tokenServices.loadAuthentication(token.getValue());

        // The list is looked up by the user id that passwordToken saved. The client name is
        // expected as "App " followed by the client id.
        List<TokenTO> tokens = tokenServices.getAllTokens(userId);

        assertEquals(1, tokens.size());
        assertEquals("App " + clientId, tokens.get(0).getClientName());
        assertEquals("read", tokens.get(0).getScope());
        // removeToken takes the id from the listed entry, not the token value.
        tokenServices.removeToken(tokens.get(0).getId());
        assertTrue(tokenServices.getAllTokens(userId).isEmpty());

        // a store made without a key generator set stores with the default one
        new CustomTokenStore(jdbc().getDataSource()).storeAccessToken(token, authentication);
        // getAllTokens finds the token again, so the service reads rows that this separately built
        // store wrote.
        assertEquals(1, tokenServices.getAllTokens(userId).size());
    }

    /**
     * Set by passwordToken and by the buffer and expiry tests. Only passwordToken also sets
     * userId.
     */
    private String username;

    private String userId;

    /**
     * clientScopes is the comma-separated set the client may hold, and scope is the
     * space-separated request sent with the password grant.
     */
    private OAuth2AccessToken passwordToken(String clientId, String clientScopes, String scope) throws Exception {
        client(clientId, "password,refresh_token", clientScopes, null);
        username = unique("rita");
        AuthUser user = user(username, "pw", null, "m-tok");
        userId = user.getId();
        return grant("password", clientId, "username", username, "password", "pw", "scope", scope);
    }

    /**
     * The parameters are passed on as name and value pairs after the client id. Any refused
     * refresh must fail with error code 40140.
     */
    private void assertRefreshRefused(final String clientId, final String... parameters) throws Exception {
        assertErrorCode("40140", () -> grant("refresh_token", clientId, parameters));
    }
}
