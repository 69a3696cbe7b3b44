/*
 * Runs the JWT bearer and sso_token grants end to end, calls the IDM and profile API services
 * directly, and looks up product authority handlers. JWTs are built here and RS256-signed with the
 * IDM key pair. SSO assertions are the token id and the user id joined by a slash, Base64 and then
 * URL encoded, and SSO sessions are inserted straight into SSO_TOKEN. Two tests change state held
 * by context beans, the cached IDM token and the profile client's base URL.
 */
package com.zalvotor.auth.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalvotor.auth.core.AbstractContextTest;
import com.zalvotor.auth.core.beans.to.TokenTO;
import com.zalvotor.auth.core.security.jwt.JWTAuthenticationToken;
import com.zalvotor.auth.core.security.ssot.GrantedAuthorityHandler;
import com.zalvotor.auth.core.security.ssot.SSOTokenAuthenticationToken;
import com.zalvotor.auth.core.security.ssot.grant.AuthorityHandlerFactory;
import com.zalvotor.auth.core.security.ssot.impl.DefaultGrantedAuthorityHandler;
import com.zalvotor.auth.core.security.ssot.impl.POSGrantedAuthorityHandler;
import com.zalvotor.auth.core.util.IDMTokenContainer;
import com.zalvotor.rest.client.util.RestClientUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Map;

import net.cake.profile.beans.IdmUserProfile;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;
import org.keycloak.jose.jws.JWSBuilder;
import org.keycloak.representations.AccessToken;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.OAuth2Authentication;

/**
 * The JWT bearer and sso_token grants, the IDM token dropped on 401, the product
 * authority handlers and the profile look-ups, against the IDM/profile stand-in server.
 */
public class IdmServiceTest extends AbstractContextTest {

    /**
     * The grant type name for JWT bearer assertions, used both when creating the client and when
     * requesting the grant.
     */
    private static final String JWT = "urn:ietf:params:oauth:grant-type:jwt-bearer";

    @Autowired
    private IdmApiService idmApiService;

    @Autowired
    private ProfileApiService profileApiService;

    @Autowired
    private IDMTokenContainer idmTokenContainer;

    @Autowired
    private AuthorityHandlerFactory authorityHandlerFactory;

    @Autowired
    @Qualifier("profileApiServiceRestClient")
    private RestClientUtil profileApiServiceRestClient;

    @Test
    public void jwtGrantIssuesTokenWithIdmUserAndProfiles() {
        String clientId = client(unique("jwt"), JWT, "read", null).getClientId();

        // The assertion is signed with the IDM private key, has issuer ISSUER and audience
        // auth-core, and names subject idm-jane with username jane.
        OAuth2AccessToken token = grant(JWT, clientId, "assertion", jwt("idm-jane", "jane", ISSUER, "auth-core",
                IDM_KEYS.getPrivate()));

        OAuth2Authentication authentication = tokenServices.loadAuthentication(token.getValue());
        JWTAuthenticationToken user = (JWTAuthenticationToken) authentication.getUserAuthentication();
        assertEquals("jane", user.getUsername());
        // The details map holds the IDM user as a JSON string containing the realm role user and
        // the profile name Jane Two.
        String idmUser = (String) ((Map<?, ?>) user.getDetails()).get("idmUser");
        assertTrue(idmUser, idmUser.contains("\"realmRoles\":[\"user\"]") && idmUser.contains("Jane Two"));
        boolean listed = false;
        // The issued token must be listed among all tokens of the IDM user id, recognised by the
        // client name App followed by the client id.
        for (TokenTO listedToken : tokenServices.getAllTokens("idm-jane")) {
            listed |= ("App " + clientId).equals(listedToken.getClientName());
        }
        assertTrue(listed);
    }

    @Test
    public void jwtGrantIssuesWhenTheProfileIsMissing() {
        String clientId = client(unique("jwt"), JWT, "read", null).getClientId();

        // The profile service refuses idm-noprofile with 40310 further down, yet this grant still
        // issues a token.
        OAuth2AccessToken token = grant(JWT, clientId, "assertion", jwt("idm-noprofile", "noprofile", ISSUER,
                "auth-core", IDM_KEYS.getPrivate()));

        assertEquals("noprofile", ((JWTAuthenticationToken) tokenServices.loadAuthentication(token.getValue())
                .getUserAuthentication()).getUsername());
    }

    @Test
    public void invalidJwtsAreRefused() throws Exception {
        String clientId = client(unique("jwt"), JWT, "read", null).getClientId();
        // A freshly generated 2048-bit RSA key signs a JWT that the IDM public key cannot verify.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);

        // Wrong key, foreign issuer, audience another-api, missing username, and a username other
        // than jane for subject idm-jane all give 40160.
        assertJwtRefused(clientId, jwt("idm-jane", "jane", ISSUER, "auth-core", generator.generateKeyPair().getPrivate()),
                "40160");
        assertJwtRefused(clientId, jwt("idm-jane", "jane", "https://evil.test/realms/x", "auth-core",
                IDM_KEYS.getPrivate()), "40160");
        assertJwtRefused(clientId, jwt("idm-jane", "jane", ISSUER, "another-api", IDM_KEYS.getPrivate()), "40160");
        assertJwtRefused(clientId, jwt("idm-jane", null, ISSUER, "auth-core", IDM_KEYS.getPrivate()), "40160");
        assertJwtRefused(clientId, jwt("idm-jane", "mallory", ISSUER, "auth-core", IDM_KEYS.getPrivate()), "40160");
        // A well-formed JWT for a subject the IDM does not know gives 40320 instead, the same code
        // as the failed IDM call further down.
        assertJwtRefused(clientId, jwt("idm-ghost", "ghost", ISSUER, "auth-core", IDM_KEYS.getPrivate()), "40320");
    }

    @Test
    public void ssoTokenGrantIssuesTokenForTheStoredSession() throws Exception {
        String clientId = client(unique("sso"), "sso_token", "read", null).getClientId();
        String tokenId = unique("sso");
        // Expiration is in epoch seconds, 600 seconds from now.
        storeSsoToken(tokenId, "idm-jane", System.currentTimeMillis() / 1000 + 600);

        String assertion = assertion(tokenId + "/idm-jane");
        // System.err is redirected to a buffer only for the grant and restored in finally, so a
        // failing grant does not leave it redirected.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        OAuth2AccessToken token;
        try {
            token = grant("sso_token", clientId, "assertion", assertion);
        } finally {
            System.setErr(err);
        }

        assertTrue(log.toString(), log.toString().contains("SSO Token validated"));
        // The log must contain the validation message but neither the token id nor the assertion,
        // encoded or decoded.
        for (String secret : new String[] {tokenId, assertion, URLDecoder.decode(assertion, "UTF-8")}) {
            assertFalse("the SSO token is not logged", log.toString().contains(secret));
        }
        SSOTokenAuthenticationToken user = (SSOTokenAuthenticationToken) tokenServices.loadAuthentication(
                token.getValue()).getUserAuthentication();
        assertEquals("idm-jane", user.getIdmUserId());
        assertEquals(clientId, user.getClientId());
        assertTrue(((String) user.get("idmUser")).contains("Jane One"));
    }

    @Test
    public void invalidSsoTokensAreRefused() throws Exception {
        String clientId = client(unique("sso"), "sso_token", "read", null).getClientId();
        String expired = unique("sso");
        // An expiration one second before now makes the stored session already expired.
        storeSsoToken(expired, "idm-jane", System.currentTimeMillis() / 1000 - 1);

        // An unknown token id and an assertion without the slash both give 40510, the expired
        // session gives 40530, and a blank, unencoded assertion gives 40520.
        assertSsoRefused(clientId, assertion(unique("none") + "/idm-jane"), "40510");
        assertSsoRefused(clientId, assertion(expired + "/idm-jane"), "40530");
        assertSsoRefused(clientId, assertion("no-separator"), "40510");
        assertSsoRefused(clientId, " ", "40520");
    }

    @Test
    public void idmTokenIsDroppedOn401AndRequestedAgain() throws Exception {
        // With a stale token in the container the call fails with 40320, and the container is
        // emptied.
        idmTokenContainer.setAccessToken("stale-token");
        assertErrorCode("40320", () -> idmApiService.getUser("idm-jane"));
        assertNull(idmTokenContainer.getAccessToken());

        // The next call fetches a new token, succeeds and leaves that token cached, so the order
        // of these two calls matters.
        assertEquals("jane", idmApiService.getUser("idm-jane").getUsername());
        assertNotNull(idmTokenContainer.getAccessToken());
    }

    @Test
    public void idmUserAndRolesAreLookedUp() {
        assertEquals("idm-jane", idmApiService.getUserByUserName("jane").getId());
        assertNull(idmApiService.getUserByUserName(unique("nobody")));
        // Roles come back as lists of maps, so toString shows the name entries; idm-jane has
        // client roles for pos but none for rmp.
        assertEquals("[{name=user}]", idmApiService.getRealmRoles("idm-jane").toString());
        assertEquals("[{name=cashier}]", idmApiService.getClientRoles("idm-jane", "pos").toString());
        assertTrue(idmApiService.getClientRoles("idm-jane", "rmp").isEmpty());
    }

    @Test
    public void authorityHandlerIsLookedUpByProduct() throws Exception {
        // A null product gives the default handler and POS gives the POS handler, while RMP gives
        // 40520.
        assertSame(DefaultGrantedAuthorityHandler.class, authorityHandlerFactory.getGrantedAuthorityHandler(null)
                .getClass());
        GrantedAuthorityHandler pos = authorityHandlerFactory.getGrantedAuthorityHandler("POS");
        assertSame(POSGrantedAuthorityHandler.class, pos.getClass());
        assertErrorCode("40520", () -> authorityHandlerFactory.getGrantedAuthorityHandler("RMP"));

        // The POS handler returns an SSO token carrying the given merchant id and the IDM user
        // JSON.
        SSOTokenAuthenticationToken token = pos.getUserAuthoritiesForProduct("idm-jane", "merchant-7", "assertion", null);
        assertEquals("merchant-7", token.getMerchantId());
        assertTrue(((String) token.get("idmUser")).contains("Jane One"));
    }

    @Test
    public void profilesAreFoundByIdmUserAndByAccount() {
        assertEquals(2, profileApiService.getProfileForIdmUser("idm-jane").getProfiles().size());

        // Restricting to account acc-2 leaves one of idm-jane's two profiles, the one named Jane
        // Two.
        IdmUserProfile inAccount = profileApiService.getProfileForIdmUser("acc-2", "idm-jane");

        assertEquals(1, inAccount.getProfiles().size());
        assertEquals("Jane Two", inAccount.getProfiles().get(0).get("name"));
    }

    @Test
    public void profileServiceErrorsAreRefused() throws Exception {
        assertProfileRefused("idm-noprofile", "40310");
        // Pointing the rest client at an unreachable URL makes the profile call fail with 40330;
        // finally restores the profile.api.url system property value, because the client is a
        // context bean that later tests also use.
        profileApiServiceRestClient.setBaseUrl("http://127.0.0.1:1");
        try {
            assertProfileRefused("idm-jane", "40330");
        } finally {
            profileApiServiceRestClient.setBaseUrl(System.getProperty("profile.api.url"));
        }
    }

    private static String jwt(String subject, String username, String issuer, String audience, PrivateKey key) {
        AccessToken token = new AccessToken();
        token.id(unique("jti"));
        token.subject(subject);
        token.issuer(issuer);
        token.audience(audience);
        token.setPreferredUsername(username);
        token.issuedNow();
        // Expiry is 300 seconds after now, in epoch seconds cast to int.
        token.expiration((int) (System.currentTimeMillis() / 1000) + 300);
        return new JWSBuilder().jsonContent(token).rsa256(key);
    }

    private static String assertion(String tokenIdAndUserId) throws Exception {
        // The UTF-8 bytes of the text, Base64 encoded and then URL encoded as a form value.
        return URLEncoder.encode(Base64.encodeBase64String(tokenIdAndUserId.getBytes("UTF-8")), "UTF-8");
    }

    private void storeSsoToken(String tokenId, String userId, long expiration) {
        // The username column is always jane, whatever user id is passed.
        jdbc().update("INSERT INTO SSO_TOKEN (ID, USER_ID, USERNAME, SESSION_STATE, EXPIRATION_TIME, CREATED_TIME_TS) "
                + "VALUES (?, ?, ?, ?, ?, ?)", tokenId, userId, "jane", "state-1", expiration, System.currentTimeMillis());
    }

    private void assertJwtRefused(String clientId, String jwt, String code) throws Exception {
        assertGrantRefused(JWT, clientId, jwt, code);
    }

    private void assertSsoRefused(String clientId, String assertion, String code) throws Exception {
        assertGrantRefused("sso_token", clientId, assertion, code);
    }

    private void assertGrantRefused(String grantType, String clientId, String assertion, String code)
            throws Exception {
        // Expects the grant with this assertion to fail with the given code.
        assertErrorCode(code, () -> grant(grantType, clientId, "assertion", assertion));
    }

    private void assertProfileRefused(String idmUserId, String code) throws Exception {
        assertErrorCode(code, () -> profileApiService.getProfileForIdmUser(idmUserId));
    }
}
