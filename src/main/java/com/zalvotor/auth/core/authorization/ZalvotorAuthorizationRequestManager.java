/*
 * Builds the authorization request from raw request parameters. It rejects requests without a
 * client_id, and clients whose details report an inactive state, before the inherited parameter
 * validation runs. The client is looked up once through the injected ClientDetailsService, which
 * is also handed to the superclass, and the loaded details are attached to the returned request.
 */
package com.zalvotor.auth.core.authorization;

import com.zalvotor.auth.core.security.oauth.client.CustomClientDetails;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.oauth2.common.exceptions.InvalidClientException;
import org.springframework.security.oauth2.common.util.OAuth2Utils;
import org.springframework.security.oauth2.provider.AuthorizationRequest;
import org.springframework.security.oauth2.provider.ClientDetails;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.DefaultAuthorizationRequest;
import org.springframework.security.oauth2.provider.DefaultAuthorizationRequestManager;

/**
 * Extends the default AuthorizationRequestManager provided by Spring OAuth and
 * rejects inactive clients. Responsible to create the <code>AuthorizationRequest</code>
 *
 *
 */
public class ZalvotorAuthorizationRequestManager extends DefaultAuthorizationRequestManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZalvotorAuthorizationRequestManager.class);

    /**
     * Kept locally because the lookup in createAuthorizationRequest needs the same service the
     * superclass was built with.
     */
    private final ClientDetailsService clientDetailsService;

    public ZalvotorAuthorizationRequestManager(ClientDetailsService clientDetailsService) {
        super(clientDetailsService);
        this.clientDetailsService = clientDetailsService;
    }

    @Override
    public AuthorizationRequest createAuthorizationRequest(Map<String, String> parameters) {

        String clientId = parameters.get("client_id");
        if (clientId == null) {
            String errorMessage = "A client id must be provided";
            LOGGER.error(errorMessage);
            throw new InvalidClientException(errorMessage);
        }

        ClientDetails clientDetails = clientDetailsService.loadClientByClientId(clientId);

        // Only CustomClientDetails carry an active flag, so other client types pass.
        // Boolean.FALSE.equals rejects only an explicit false, so a null flag is treated as
        // active.
        if (CustomClientDetails.class.isAssignableFrom(clientDetails.getClass()) &&
                Boolean.FALSE.equals(((CustomClientDetails)clientDetails).getActive())) {
            String msg = MessageFormat.format("Client ID [{0}] is in INACTIVE state. Therefore no authorization granted.",clientId);
            LOGGER.error(msg);
            throw new InvalidClientException(msg);
        }


        validateParameters(parameters, clientDetails);

        // A scope such as "read write" becomes {read, write}. A missing or blank scope yields an
        // empty set and falls back to the client's registered scopes.
        Set<String> scopes = OAuth2Utils.parseParameterList(parameters.get("scope"));
        if (scopes.isEmpty()) {
            // no scopes authorized in the request so assign the default for the client
            scopes = clientDetails.getScope();
        }

        // Approval parameters start empty here; the caller fills them in afterwards.
        DefaultAuthorizationRequest request = new DefaultAuthorizationRequest(parameters, Collections.emptyMap(),
                clientId, scopes);
        request.addClientDetails(clientDetails);
        return request;
    }
}
