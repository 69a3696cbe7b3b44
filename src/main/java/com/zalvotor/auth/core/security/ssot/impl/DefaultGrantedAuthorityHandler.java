/*
 * Resolves an identity-provider user by id and turns it into an already-authenticated SSO token
 * for a product. getUserAuthoritiesForProduct fetches the full user, then
 * populateSsotokenAuthenticationObject fills the token with the assertion, the product as merchant
 * id and any extra parameters. It then attaches two entries: the user merged with its profile
 * data, as JSON under idmUser, and an AuthUser under currentUser. An authentication error from the
 * profile lookup only logs a warning so the token can still be granted. Any other failure reaches
 * the caller as a ZalvotorAuthenticationException.
 */
package com.zalvotor.auth.core.security.ssot.impl;

import com.zalvotor.auth.core.beans.AuthUser;
import com.zalvotor.auth.core.beans.CustomUserRepresentation;
import com.zalvotor.auth.core.security.ZalvotorAuthenticationException;
import com.zalvotor.auth.core.security.ssot.GrantedAuthorityHandler;
import com.zalvotor.auth.core.security.ssot.SSOTokenAuthenticationToken;
import com.zalvotor.auth.core.service.IdmApiService;
import com.zalvotor.auth.core.service.ProfileApiService;
import com.zalvotor.beans.util.JsonConverter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.cake.profile.beans.IdmUserProfile;

import org.keycloak.representations.idm.UserRepresentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;

public class DefaultGrantedAuthorityHandler implements GrantedAuthorityHandler {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(DefaultGrantedAuthorityHandler.class);

    private static final String ENTERING_GET_USER_AUTHORITIES_FOR_PRODUCT_FOR_DEFAULT_GRANTED_AUTHORITY_HANDLER = "Entering getUserAuthoritiesForProduct for DefaultGrantedAuthorityHandler {}, {}";
    private static final String EXCEPTION_THROWN_WHEN_ATTEMPTING_TO_RETRIEVE_THE_RESULT_OF_USER_INFORMATION = "Exception thrown when attempting to retrieve the result of user information";
    private static final String STARTING_TOKEN_GRANTING_FOR_GENERIC_TOKEN_USER_REPRESENTATION = "Starting token granting for generic token userRepresentation {}";
    private static final String ERROR_THROWN_WHILE_RETRIEVING_PROFILE_BUT_PROCEEDING = "Error thrown while retrieving profile but proceeding since tokens (not bound to account) can be granted even if profile does not exist";
    private static final String VALID_USER_PROFILE_FOUND = "Valid user profile found for IDM User Id: {}";


    /**
     * Both services are field-injected, so the handler works only when the Spring container
     * creates it; an instance built with new leaves them null.
     */
    @Autowired
    private IdmApiService idmApiService;

    @Autowired
    private ProfileApiService profileApiService;

    @Override
    public SSOTokenAuthenticationToken getUserAuthoritiesForProduct(final String idmUserId,
                                                                    final String productId, final String assertion, final Map<String, Object> additionalParams) {
        LOGGER.info(ENTERING_GET_USER_AUTHORITIES_FOR_PRODUCT_FOR_DEFAULT_GRANTED_AUTHORITY_HANDLER,
                idmUserId, productId);

        try {
            final UserRepresentation user = this.idmApiService.getFullIdmUserByIdmUserId(idmUserId);


            return populateSsotokenAuthenticationObject(user, productId, assertion, additionalParams);

        } catch (final ZalvotorAuthenticationException e) {

            // Authentication exceptions raised anywhere in the try block pass through unchanged so
            // their own codes reach the caller; only other failures are wrapped below.
            throw e;

        } catch (final Exception e) {
            // Any other exception is logged and rewrapped with code 40540, keeping the cause. This
            // includes a non-authentication error from the profile lookup, which
            // attachProfilesToToken does not catch.
            LOGGER.error(EXCEPTION_THROWN_WHEN_ATTEMPTING_TO_RETRIEVE_THE_RESULT_OF_USER_INFORMATION, e);
            throw new ZalvotorAuthenticationException("40540",
                    EXCEPTION_THROWN_WHEN_ATTEMPTING_TO_RETRIEVE_THE_RESULT_OF_USER_INFORMATION, e);
        }
    }

    /**
     * Populates and returns the ssot token authentication object from the user representation and the merchant id
     * @param userRepresentation
     * @param productId
     * @return ssot token authentication object
     */
    private SSOTokenAuthenticationToken populateSsotokenAuthenticationObject(final UserRepresentation userRepresentation,
                                                                             final String productId, final String assertion, final Map<String, Object> additionalParams) {
        final SSOTokenAuthenticationToken ssoTokenAuthenticationToken = new SSOTokenAuthenticationToken(assertion);
        ssoTokenAuthenticationToken.setAuthenticated(true);
        ssoTokenAuthenticationToken.setMerchantId(productId);
        // A null map is replaced by an empty one so addAll always receives a map; the idmUser and
        // currentUser entries are added after these parameters.
        ssoTokenAuthenticationToken.addAll(additionalParams == null ? new HashMap<>() : additionalParams);
        final CustomUserRepresentation customUserRepresentation = this.attachProfilesToToken(userRepresentation);

        final String userIdmJson = JsonConverter.getJsonString(customUserRepresentation);
        ssoTokenAuthenticationToken.add("idmUser", userIdmJson);
        // The user's id doubles as the token id and is also the key for the profile lookup and the
        // AuthUser.
        ssoTokenAuthenticationToken.setId(userRepresentation.getId());

        // The AuthUser receives whatever authorities the freshly built token reports at this
        // point; nothing in this method assigns any to the token.
        final AuthUser user = this.populateAuthUser(userRepresentation.getId(), userRepresentation.getUsername(), ssoTokenAuthenticationToken.getAuthorities());
        ssoTokenAuthenticationToken.add("currentUser", user);

        return ssoTokenAuthenticationToken;
    }

    private CustomUserRepresentation attachProfilesToToken(final UserRepresentation userRepresentation) {
        LOGGER.info(STARTING_TOKEN_GRANTING_FOR_GENERIC_TOKEN_USER_REPRESENTATION, userRepresentation);


        final CustomUserRepresentation userRepresentationProfile = new CustomUserRepresentation();
        // Spring BeanUtils copies each readable source property that has a matching writable
        // property on the target, so the custom object starts as a copy of the user before
        // profiles are added.
        BeanUtils.copyProperties(userRepresentation, userRepresentationProfile);

        try {
            final IdmUserProfile idmUserProfile = this.profileApiService.getProfileForIdmUser(userRepresentation.getId());

            // A null profile leaves the profiles unset instead of failing the grant.
            if (idmUserProfile != null) {
                LOGGER.info(VALID_USER_PROFILE_FOUND, userRepresentation.getId());
                userRepresentationProfile.setProfiles(idmUserProfile.getProfiles());
            }

        } catch (final ZalvotorAuthenticationException e) {
            // Only ZalvotorAuthenticationException is tolerated here; any other exception escapes
            // to getUserAuthoritiesForProduct and fails the request.
            LOGGER.warn(ERROR_THROWN_WHILE_RETRIEVING_PROFILE_BUT_PROCEEDING, e);

            // Catch Profile exception and allow the grant token request to complete.
        }

        return userRepresentationProfile;
    }

    private AuthUser populateAuthUser(String userId, String username,
                                      Collection<? extends GrantedAuthority> authorities) {
        // The second constructor argument is null and the four flags are all true; the id is not a
        // constructor parameter, so it is set afterwards.
        final AuthUser user = new AuthUser(username, null, authorities, true, true, true, true);
        user.setId(userId);
        return user;
    }

}
