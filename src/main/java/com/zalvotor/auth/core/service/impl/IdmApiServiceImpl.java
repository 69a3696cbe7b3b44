/*
 * Reads users and their role mappings from the IDM admin REST API under the configured realm.
 * Every read goes through get, which adds a bearer admin token and an Accept header and sends a
 * GET. Through validate, any answer but HTTP 200 becomes a ZalvotorAuthenticationException with
 * code 40320, and transport failures get the same code. adminAccessToken reuses the token in the
 * shared IDMTokenContainer and requests a new one with the client-credentials grant only when the
 * container holds none. JsonConverter maps the JSON bodies to Keycloak representation classes or
 * plain maps.
 */
package com.zalvotor.auth.core.service.impl;

import com.zalvotor.auth.core.security.ZalvotorAuthenticationException;
import com.zalvotor.auth.core.service.IdmApiService;
import com.zalvotor.auth.core.util.IDMTokenContainer;
import com.zalvotor.beans.util.JsonConverter;
import com.zalvotor.rest.client.exception.RestException;
import com.zalvotor.rest.client.transport.to.RestResponse;
import com.zalvotor.rest.client.util.RestClientUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.keycloak.representations.idm.ClientMappingsRepresentation;
import org.keycloak.representations.idm.MappingsRepresentation;
import org.keycloak.representations.idm.RoleRepresentation;
import org.keycloak.representations.idm.UserRepresentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

/**
 * Client of the IDM admin API. The admin access token is requested with the client credentials of the settings
 * and cached in the {@link IDMTokenContainer}; IdmRestServiceAspect drops it when the IDM answers 401.
 */
public class IdmApiServiceImpl implements IdmApiService {

    private static final Logger LOGGER = LoggerFactory.getLogger(IdmApiServiceImpl.class);

    /**
     * MessageFormat fills {0} with the realm; realm "shop" gives /admin/realms/shop/users.
     */
    private static final String USERS_PATH = "/admin/realms/{0}/users";

    @Autowired
    @Qualifier("idmApiServiceRestClient")
    private RestClientUtil idmApiServiceRestClient;

    @Autowired
    private IDMTokenContainer idmTokenContainer;

    @Value("${zalvotor.idm.realm}")
    private String realm;

    @Value("${zalvotor.idm.admin.client.id}")
    private String adminClientId;

    @Value("${zalvotor.idm.admin.client.secret}")
    private String adminClientSecret;

    /**
     * Fails unless the IDM holds a user of that id with that username.
     */
    @Override
    public void verifyTokenUserInIdm(String idmUserId, String username) {
        // A non-200 answer already throws 40320 in validate, so 40160 is raised only when getUser
        // returns null or a user with another username.
        UserRepresentation user = getUser(idmUserId);
        // The username comparison is exact and case-sensitive.
        if (user == null || !user.getUsername().equals(username)) {
            String msg = MessageFormat.format("User [{0}] of the token is not found in IDM", username);
            LOGGER.error(msg);
            throw new ZalvotorAuthenticationException("40160", msg);
        }
    }

    @Override
    public UserRepresentation getUser(final String idmUserId) {
        return JsonConverter.getObjectFromJson(get(userPath(idmUserId, "")), UserRepresentation.class);
    }

    @Override
    public UserRepresentation getUserByUserName(String username) {
        String path;
        try {
            // The username is URL-encoded into the query; for example, "a b" becomes "a+b".
            path = MessageFormat.format(USERS_PATH, realm) + "?username=" + URLEncoder.encode(username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        UserRepresentation[] users = JsonConverter.getObjectFromJson(get(path), UserRepresentation[].class);
        // Takes the first element when several users come back; an empty array gives null.
        return users.length == 0 ? null : users[0];
    }

    @Override
    public MappingsRepresentation getRoles(String idmUserId) {
        return JsonConverter.getObjectFromJson(get(userPath(idmUserId, "/role-mappings")), MappingsRepresentation.class);
    }

    @Override
    public List<HashMap<String, Object>> getRealmRoles(String id) {
        // Returns raw maps of the role JSON rather than RoleRepresentation objects; see roleList.
        return roleList(get(userPath(id, "/role-mappings/realm")));
    }

    @Override
    public List<HashMap<String, Object>> getClientRoles(String id, String clientId) {
        // clientId is appended to the path as given, without URL encoding.
        return roleList(get(userPath(id, "/role-mappings/clients/" + clientId)));
    }

    /**
     * @return the user with the names of its realm roles and client roles
     */
    @Override
    public UserRepresentation getFullIdmUserByIdmUserId(String idmUserId) {
        // Makes two IDM calls, one for the user and one for all its role mappings, then reduces
        // the role objects to their names on the returned user.
        UserRepresentation user = getUser(idmUserId);
        MappingsRepresentation mappings = getRoles(idmUserId);
        // roleNames turns a null list into an empty one, so realmRoles is set even when the user
        // has no realm roles.
        user.setRealmRoles(roleNames(mappings.getRealmMappings()));
        Map<String, List<String>> clientRoles = new HashMap<String, List<String>>();
        // Each client entry keeps the IDM's map key and turns that client's role list into names,
        // e.g. key "app" with roles admin and viewer gives "app" to [admin, viewer].
        if (mappings.getClientMappings() != null) {
            for (Map.Entry<String, ClientMappingsRepresentation> entry : mappings.getClientMappings().entrySet()) {
                clientRoles.put(entry.getKey(), roleNames(entry.getValue().getMappings()));
            }
        }
        user.setClientRoles(clientRoles);
        return user;
    }

    private String userPath(String idmUserId, String suffix) {
        // With realm "shop", id "u1" and suffix "/role-mappings" the result is
        // /admin/realms/shop/users/u1/role-mappings; an empty suffix addresses the user itself.
        return MessageFormat.format(USERS_PATH, realm) + "/" + idmUserId + suffix;
    }

    @SuppressWarnings("unchecked")
    private static List<HashMap<String, Object>> roleList(String json) {
        // The element type HashMap<String, Object> is asserted by the unchecked cast and not
        // checked at this point.
        return JsonConverter.getObjectFromJson(json, ArrayList.class);
    }

    private static List<String> roleNames(List<RoleRepresentation> roles) {
        List<String> names = new ArrayList<String>();
        if (roles != null) {
            for (RoleRepresentation role : roles) {
                names.add(role.getName());
            }
        }
        return names;
    }

    private String get(String path) {
        Map<String, String> headers = new HashMap<String, String>();
        // adminAccessToken runs before each request, so a token cached by an earlier call is
        // reused, and an empty container triggers a token request here.
        headers.put("Authorization", "Bearer " + adminAccessToken());
        headers.put("Accept", "application/json");
        try {
            // validate throws for any status but 200, so callers only ever parse a 200 body.
            return validate(idmApiServiceRestClient.sendGetRequest(path, headers), path);
        } catch (RestException e) {
            String msg = MessageFormat.format("IDM request {0} failed", path);
            LOGGER.error(msg, e);
            throw new ZalvotorAuthenticationException("40320", msg, e);
        }
    }

    private String adminAccessToken() {
        // A cached token is returned as is; no expiry check is made here.
        String accessToken = idmTokenContainer.getAccessToken();
        if (accessToken != null) {
            return accessToken;
        }
        LOGGER.info("Requesting a new IDM admin access token for client [{}]", adminClientId);
        String path = MessageFormat.format("/realms/{0}/protocol/openid-connect/token", realm);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        try {
            // The form body of the client-credentials grant. The id and secret are URL-encoded so
            // that characters such as & or = cannot split the form fields.
            String body = "grant_type=client_credentials&client_id=" + URLEncoder.encode(adminClientId, "UTF-8")
                    + "&client_secret=" + URLEncoder.encode(adminClientSecret, "UTF-8");
            String json = validate(idmApiServiceRestClient.sendPostRequest(path, body, headers), path);
            // Only access_token is read from the token response; the other fields are ignored.
            accessToken = (String) JsonConverter.getObjectFromJson(json, Map.class).get("access_token");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (RestException e) {
            String msg = "IDM admin access token request failed";
            LOGGER.error(msg, e);
            throw new ZalvotorAuthenticationException("40320", msg, e);
        }
        // Stored only after a successful response, so a failed request leaves the container empty
        // and the next call tries again.
        idmTokenContainer.setAccessToken(accessToken);
        return accessToken;
    }

    private static String validate(RestResponse restResponse, String path) {
        // Any status but exactly 200 fails, including other 2xx codes such as 204.
        if (restResponse.getResponseCode() != 200) {
            // The message includes the path, status and response body; it is logged and carried in
            // the exception.
            String msg = MessageFormat.format("IDM request {0} answered {1}: {2}", path,
                    restResponse.getResponseCode(), restResponse.getResponse());
            LOGGER.error(msg);
            throw new ZalvotorAuthenticationException("40320", msg);
        }
        return restResponse.getResponse();
    }
}
