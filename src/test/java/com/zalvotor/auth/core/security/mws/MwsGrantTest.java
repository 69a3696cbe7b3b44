/*
 * Checks the mws grant, in which a user proves who it is with a message signed over timestamp plus
 * content using the user's password, and then receives an access token. Bad signatures and stale
 * timestamps are refused with 40030. Bad signatures also update the user's retry count and active
 * flag in the background, so the tests poll the database before checking the next state.
 */
package com.zalvotor.auth.core.security.mws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvotor.auth.core.AbstractContextTest;
import com.zalvotor.auth.core.beans.AuthUser;
import com.zalvotor.mws.core.to.AuthInfo;
import com.zalvotor.mws.core.to.MessageTO;
import com.zalvotor.rest.client.auth.SignatureUtil;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.junit.Test;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.OAuth2Authentication;

/**
 * The mws grant, with the signed message checked by ZalvotorMWSAuthenticationProvider.
 */
public class MwsGrantTest extends AbstractContextTest {

    @Test
    public void signedMessageGetsToken() throws Exception {
        String clientId = unique("mws");
        client(clientId, "mws", "read", null);
        AuthUser user = user(unique("mws"), "pw", null, "m-mws", "orders.read");

        // Signing with the user's password and a current timestamp gives a message that is
        // accepted.
        login(message(user, now(), user.getPassword()));
        OAuth2AccessToken token = grant("mws", clientId);

        OAuth2Authentication authentication = tokenServices.loadAuthentication(token.getValue());
        assertEquals(user.getUsername(), authentication.getName());
        assertEquals("orders.read", authentication.getUserAuthentication().getAuthorities().iterator().next()
                .getAuthority());
    }

    @Test
    public void timestampOutsideTheWindowIsRefused() throws Exception {
        AuthUser user = user(unique("mws"), "pw", null, "m-mws");

        // A timestamp 20 minutes old is refused with the same 40030 as a bad signature.
        assertRefused(message(user, LocalDateTime.now(ZoneOffset.UTC).minusMinutes(20).toString(), user.getPassword()));
    }

    @Test
    public void badSignaturesCountRetriesThenLockTheUser() throws Exception {
        AuthUser user = user(unique("mws"), "pw", null, "m-mws");
        // Three bad signatures raise the count to 1, 2 and 3 while the user stays active.
        for (int attempt = 1; attempt <= 3; attempt++) {
            assertRefused(message(user, now(), "not-the-password"));
            awaitUser(user.getId(), attempt, true);
        }
        // The fourth failure leaves the count at 3 but deactivates the user.
        assertRefused(message(user, now(), "not-the-password"));
        awaitUser(user.getId(), 3, false);

        // After that, even a correct signature is refused, and the additional info says the user
        // is locked for 24 hours.
        String info = assertRefused(message(user, now(), user.getPassword()));
        assertTrue(info, info.contains("locked for 24 hours"));
    }

    private ZalvotorMwsAuthenticationToken message(AuthUser user, String timestamp, String key) throws Exception {
        String content = "{\"order\":42}";
        // The signed text is the timestamp directly followed by the content, and AuthInfo carries
        // the same timestamp.
        MessageTO messageTO = new MessageTO(null, content, SignatureUtil.sign(timestamp + content, key));
        return new ZalvotorMwsAuthenticationToken(messageTO, new AuthInfo(user.getUsername(), timestamp), null);
    }

    private static String now() {
        // An ISO local date-time in UTC, the form LocalDateTime.toString produces.
        return LocalDateTime.now(ZoneOffset.UTC).toString();
    }

    private String assertRefused(ZalvotorMwsAuthenticationToken token) throws Exception {
        // Returns the refusal's additional info so the caller can check its text.
        return assertErrorCode("40030", () -> authenticationManager.authenticate(token)).getAdditionalInfo();
    }

    /** The executor updates the user after the refusal: waits until its update has landed. */
    private void awaitUser(String userId, int retryCount, boolean active) throws InterruptedException {
        // Polls up to 100 times with 50 ms pauses, about 5 seconds at most, before failing.
        for (int i = 0; i < 100; i++) {
            if (jdbc().queryForInt("SELECT COUNT(*) FROM USER WHERE ID = ? AND PW_RETRY_COUNT = ? AND IS_ACTIVE = ?",
                    userId, retryCount, active) == 1) {
                return;
            }
            Thread.sleep(50);
        }
        fail("retry count " + retryCount + " / active " + active + " not stored");
    }
}
