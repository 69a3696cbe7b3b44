/*
 * Checks CustomClientDetailsService against the database. A client registered by the base class
 * helper is updated, loaded, found through the list and owner queries, and removed. A rotated
 * secret is loaded in plain and authenticates the client, and a duplicate id and unknown ids are
 * refused with the OAuth provider's exceptions. Each test uses its own client ids, so runs on the
 * same database do not collide.
 */
package com.zalvotor.auth.core.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvotor.auth.core.AbstractContextTest;
import com.zalvotor.auth.core.security.oauth.OAuth2ClientToken;
import com.zalvotor.auth.core.security.oauth.client.CustomClientDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.springframework.security.oauth2.provider.ClientAlreadyExistsException;
import org.springframework.security.oauth2.provider.ClientDetails;
import org.springframework.security.oauth2.provider.NoSuchClientException;

/**
 * Client registration management through CustomClientDetailsService.
 */
public class CustomClientDetailsServiceTest extends AbstractContextTest {

    @Test
    public void clientIsAddedLoadedUpdatedListedAndRemoved() {
        String clientId = unique("reg");
        CustomClientDetails client = client(clientId, "password", "read", "auth-core");
        // The update carries extra information and a new name, both read back after loading.
        client.setAdditionalInformation(Collections.<String, Object>singletonMap("tier", "gold"));
        client.setName("Renamed App");
        clientDetailsService.updateClientDetails(client);

        CustomClientDetails loaded = (CustomClientDetails) clientDetailsService.loadClientByClientId(clientId);
        // The loaded secret is the plain one, while the column checked below holds another value,
        // so the secret is kept in another form and turned back on load.
        assertEquals("secret", loaded.getClientSecret());
        assertEquals("Renamed App", loaded.getName());
        assertEquals("gold", loaded.getAdditionalInformation().get("tier"));
        // The resource ids string auth-core comes back as a one-element set.
        assertEquals(Collections.singleton("auth-core"), loaded.getResourceIds());
        assertNotEquals("secret", jdbc().queryForObject(
                "SELECT CLIENT_SECRET FROM OAUTH_CLIENT_DETAILS WHERE CLIENT_ID = ?", String.class, clientId));

        // Two overloads: one sets the redirect uri and name, the other only the active flag; the
        // second leaves the first's changes in place.
        clientDetailsService.updateClientBasic(clientId, "http://new.test/cb", "Basic App");
        clientDetailsService.updateClientBasic(clientId, false);
        loaded = (CustomClientDetails) clientDetailsService.loadClientByClientId(clientId);
        assertEquals("Basic App", loaded.getName());
        assertEquals(Collections.singleton("http://new.test/cb"), loaded.getRegisteredRedirectUri());
        assertFalse(loaded.getActive());

        assertTrue(ids(clientDetailsService.listClientDetails()).contains(clientId));
        // The owner id is the one the base class helper sets.
        assertEquals(Collections.singletonList(clientId), ids(clientDetailsService.getClientDetailsByUser("owner-" + clientId)));
        // Among the values set on this client only the name Basic App contains asic, so the text
        // filter matches it; nothing matches no client of the owner.
        assertEquals(Collections.singletonList(clientId),
                ids(clientDetailsService.getClientDetailsByUser("owner-" + clientId, "asic")));
        assertTrue(clientDetailsService.getClientDetailsByUser("owner-" + clientId, "nothing").isEmpty());

        // After removal the load throws instead of returning null.
        clientDetailsService.removeClientDetails(clientId);
        try {
            clientDetailsService.loadClientByClientId(clientId);
            fail("removed client loaded");
        } catch (NoSuchClientException e) {
            assertNotNull(e.getMessage());
        }
    }

    @Test
    public void updatedSecretAuthenticatesTheClient() {
        String clientId = unique("reg");
        client(clientId, "client_credentials", "read", null);

        // The new secret both loads in plain and authenticates the client through the
        // AuthenticationManager.
        clientDetailsService.updateClientSecret(clientId, "rotated");

        assertEquals("rotated", clientDetailsService.loadClientByClientId(clientId).getClientSecret());
        assertTrue(authenticationManager.authenticate(new OAuth2ClientToken(clientId, "rotated")).isAuthenticated());
    }

    @Test
    public void duplicateAndUnknownClientsAreRefused() {
        String clientId = unique("reg");
        client(clientId, "password", "read", null);
        try {
            // Adding the same id twice is refused, and the message names the id.
            client(clientId, "password", "read", null);
            fail("duplicate client added");
        } catch (ClientAlreadyExistsException e) {
            assertTrue(e.getMessage().contains(clientId));
        }
        // Each of the four calls on an id that was never registered throws NoSuchClientException.
        final String unknown = unique("none");
        assertUnknown(new Runnable() {
            public void run() {
                clientDetailsService.updateClientSecret(unknown, "x");
            }
        });
        assertUnknown(new Runnable() {
            public void run() {
                clientDetailsService.updateClientBasic(unknown, true);
            }
        });
        assertUnknown(new Runnable() {
            public void run() {
                clientDetailsService.removeClientDetails(unknown);
            }
        });
        assertUnknown(new Runnable() {
            public void run() {
                // Even a full update of an unknown client is refused rather than inserting it.
                clientDetailsService.updateClientDetails(new CustomClientDetails(unknown, null, "read", "password", null,
                        null));
            }
        });
    }

    /**
     * Runnable fits because none of these calls throws a checked exception; a normal return fails,
     * and other exceptions end the test with an error.
     */
    private static void assertUnknown(Runnable call) {
        try {
            call.run();
            fail("unknown client accepted");
        } catch (NoSuchClientException e) {
            assertTrue(e.getMessage().startsWith("No client found"));
        }
    }

    /**
     * Client ids in the order of the list.
     */
    private static List<String> ids(List<ClientDetails> clients) {
        List<String> ids = new ArrayList<String>();
        for (ClientDetails client : clients) {
            ids.add(client.getClientId());
        }
        return ids;
    }
}
