/*
 * Declares operations on identity-management users that return Keycloak representations: checking
 * a token's user against the IDM, fetching a user by id or username, and reading role mappings,
 * realm roles and client roles.
 */
package com.zalvotor.auth.core.service;

import java.util.HashMap;
import java.util.List;

import org.keycloak.representations.idm.MappingsRepresentation;
import org.keycloak.representations.idm.UserRepresentation;

public interface IdmApiService {

    void verifyTokenUserInIdm(String idmUserId, String username);

    UserRepresentation getUser(final String idmUserId);

    UserRepresentation getUserByUserName(String username);

    MappingsRepresentation getRoles(String idmUserId);

    List<HashMap<String, Object>> getRealmRoles(String id);

    List<HashMap<String, Object>> getClientRoles(String id, String clientId);

    UserRepresentation getFullIdmUserByIdmUserId(String idmUserId);
}
