/*
 * Runs the authorization service through the real context: before each test a new user with
 * password pw is created and logged in. The authorize helper sends a payload with the registered
 * redirect uri and parses the JSON reply into a Map. The tests cover a code approved in the
 * request and exchanged at the token endpoint, an implicit token for the auto-approved client, the
 * approval page, refused requests, and deAuthorize. deAuthorize revokes a client's token of the
 * user only when it is called with a token of trust scope.
 */
package com.zalvotor.auth.core.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvotor.auth.core.AbstractContextTest;
import com.zalvotor.auth.core.security.light.ZalvotorAuthenticationToken;
import com.zalvotor.beans.util.JsonConverter;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.common.exceptions.InvalidClientException;
import org.springframework.security.oauth2.common.exceptions.InvalidTokenException;
import org.springframework.security.oauth2.provider.NoSuchClientException;

/**
 * Authorize (code, implicit token, approval page) and deAuthorize.
 */
public class ZalvotorAuthorizationServiceImplTest extends AbstractContextTest {

    @Autowired
    private ZalvotorAuthorizationService authorizationService;

    private String username;

    @Before
    public void logIn() throws Exception {
        // A unique name per test, so reruns on the same database find no clash.
        username = unique("olga");
        user(username, "pw", null, "m-auth");
        // authorize takes the user from this authentication; without it a request is refused with
        // 40000, as the refusal test shows.
        login(new ZalvotorAuthenticationToken(username, "pw", null));
    }

    @Test
    public void approvedCodeIsExchangedForToken() {
        String clientId = client(unique("web"), "authorization_code", "read", null).getClientId();

        // user_oauth_approval=true gives the approval in the request itself, so a code comes back
        // at once.
        Map<?, ?> json = authorize(clientId, "code", "user_oauth_approval", "true", "state", "s-1");

        // Here approval_required is a JSON boolean, while the approval page gives the string
        // "true"; assertEquals compares type as well as value.
        assertEquals(Boolean.FALSE, json.get("approval_required"));
        Map<?, ?> response = (Map<?, ?>) json.get("response");
        assertEquals("s-1", response.get("state"));
        // The exchange repeats the redirect uri that the authorize helper sent.
        OAuth2AccessToken token = grant("authorization_code", clientId, "code", (String) response.get("code"),
                "redirect_uri", "http://app.test/cb");
        assertEquals(username, tokenServices.loadAuthentication(token.getValue()).getName());
    }

    @Test
    public void autoApprovedClientGetsImplicitToken() {
        // trusted-app is fixed by zalvotor.autoapprove.clients, so it cannot be made unique; the
        // registration left by an earlier run is removed first.
        try {
            clientDetailsService.removeClientDetails("trusted-app");
        } catch (NoSuchClientException e) {
            // first run on this database
        }
        client("trusted-app", "implicit", "read", null);

        // No approval parameter is sent: the auto-approval alone yields a token, returned in the
        // response as access_token together with the granted scope.
        Map<?, ?> response = (Map<?, ?>) authorize("trusted-app", "token").get("response");

        OAuth2AccessToken token = tokenServices.readAccessToken((String) response.get("access_token"));
        assertEquals(username, tokenServices.loadAuthentication(token.getValue()).getName());
        assertEquals("read", response.get("scope"));
    }

    @Test
    public void unapprovedRequestGetsTheApprovalPage() {
        String clientId = client(unique("web"), "authorization_code", "read", null).getClientId();

        // Without user_oauth_approval, and with a client that is not auto-approved, the reply
        // names the approval page and the client's name instead of a response.
        Map<?, ?> json = authorize(clientId, "code");

        assertEquals("true", json.get("approval_required"));
        assertEquals("/oauth/confirm_access", json.get("user_approval_page"));
        assertEquals("App " + clientId, json.get("client"));
    }

    @Test
    public void invalidAuthorizeRequestsAreRefused() throws Exception {
        String clientId = client(unique("web"), "authorization_code", "read", null).getClientId();
        // id_token is not an accepted response type: code 40130.
        assertRefused(clientId, "id_token", "40130");
        // A deactivated client is refused with the OAuth layer's InvalidClientException, not with
        // a Zalvotor code.
        clientDetailsService.updateClientBasic(clientId, false);
        try {
            authorize(clientId, "code");
            fail("inactive client accepted");
        } catch (InvalidClientException e) {
            assertTrue(e.getMessage().contains("INACTIVE"));
        }
        try {
            authorize(null, "code");
            fail("missing client id accepted");
        } catch (InvalidClientException e) {
            assertTrue(e.getMessage().contains("client id must be provided"));
        }
        // Placed last because it needs no login: with no authentication the request is refused
        // with 40000 although the client is still inactive, so the missing user is found before
        // the client's state.
        SecurityContextHolder.clearContext();
        assertRefused(clientId, "code", "40000");
    }

    @Test
    public void deAuthorizeWithTrustScopeRevokesTheUsersTokenOfTheClient() {
        // The manager client has trust scope; both tokens belong to the same user.
        String manager = client(unique("mgr"), "password", "trust", null).getClientId();
        String app = client(unique("app"), "password", "read", null).getClientId();
        OAuth2AccessToken trusted = grant("password", manager, "username", username, "password", "pw");
        OAuth2AccessToken appToken = grant("password", app, "username", username, "password", "pw");

        // The trust token asks to revoke the user's token of app; true means one was revoked.
        assertTrue(authorizationService.deAuthorize(headers(trusted.getValue(), app)));

        assertNull(tokenServices.readAccessToken(appToken.getValue()));
        // Nothing is left to revoke, so the second call gives false.
        assertFalse(authorizationService.deAuthorize(headers(trusted.getValue(), app)));
        try {
            // The revoked token can no longer serve as bearer.
            authorizationService.deAuthorize(headers(appToken.getValue(), manager));
            fail("revoked token accepted");
        } catch (InvalidTokenException e) {
            assertTrue(e.getMessage().startsWith("Invalid access token"));
        }
    }

    @Test
    public void deAuthorizeWithoutTrustScopeIsRefused() throws Exception {
        String app = client(unique("app"), "password", "read", null).getClientId();
        OAuth2AccessToken token = grant("password", app, "username", username, "password", "pw");
        // A token without trust scope is refused with 40130, and that token itself stays valid.
        assertErrorCode("40130", () -> authorizationService.deAuthorize(headers(token.getValue(), app)));
        assertNotNull(tokenServices.readAccessToken(token.getValue()));
    }

    /**
     * Every payload carries the registered redirect uri; extra parameters come as key, value
     * pairs.
     */
    private Map<?, ?> authorize(String clientId, String responseType, String... parameters) {
        Map<String, String> payload = new HashMap<String, String>();
        payload.put("client_id", clientId);
        payload.put("response_type", responseType);
        payload.put("redirect_uri", "http://app.test/cb");
        for (int i = 0; i < parameters.length; i += 2) {
            payload.put(parameters[i], parameters[i + 1]);
        }
        return JsonConverter.getObjectFromJson(authorizationService.authorize(payload), Map.class);
    }

    private void assertRefused(String clientId, String responseType, String code) throws Exception {
        assertErrorCode(code, () -> authorize(clientId, responseType));
    }

    /**
     * The bearer token goes under the key Bearer, next to the client_id whose token is to be
     * revoked.
     */
    private static Map<String, String> headers(String bearer, String clientId) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Bearer", bearer);
        headers.put("client_id", clientId);
        return headers;
    }
}
