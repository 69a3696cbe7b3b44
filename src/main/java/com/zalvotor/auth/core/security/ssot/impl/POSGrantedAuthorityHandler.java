/*
 * Builds an authenticated SSO token for a product from an identity-provider user id, in a stricter
 * form than DefaultGrantedAuthorityHandler. It rejects a blank product id before any remote call
 * and marks the token with the user id and the product. It then fetches the full user, merges in
 * its profiles and stores the result as JSON under idmUser. Neither lookup is wrapped in a try, so
 * any exception from either service ends the request.
 */
package com.zalvotor.auth.core.security.ssot.impl;

import com.zalvotor.auth.core.beans.CustomUserRepresentation;
import com.zalvotor.auth.core.security.ZalvotorAuthenticationException;
import com.zalvotor.auth.core.security.ssot.GrantedAuthorityHandler;
import com.zalvotor.auth.core.security.ssot.SSOTokenAuthenticationToken;
import com.zalvotor.auth.core.service.IdmApiService;
import com.zalvotor.auth.core.service.ProfileApiService;

import java.util.Map;

import net.cake.profile.beans.IdmUserProfile;
import net.cake.profile.beans.utils.JsonConverterUtil;

import org.apache.commons.lang.StringUtils;
import org.keycloak.representations.idm.UserRepresentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Deprecated
public class POSGrantedAuthorityHandler implements GrantedAuthorityHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(POSGrantedAuthorityHandler.class);

    private static final String PRODUCT_ID_MUST_BE_SUPPLIED = "Product Id must be supplied";
    private static final String ENTERING_GET_USER_AUTHORITIES_FOR_PRODUCT = "Entering get User Authorities for Product";
    private static final String STARTING_TOKEN_GRANTING_FOR_GENERIC_TOKEN_USER_REPRESENTATION = "Starting token granting for generic token userRepresentation {}";

    @Autowired
    private ProfileApiService profileApiService;

    @Autowired
    private IdmApiService idmApiService;

    @Override
    public SSOTokenAuthenticationToken getUserAuthoritiesForProduct(final String idmUserId, final String productId, final String assertion, final Map<String, Object> additionalParams) {
        LOGGER.info(ENTERING_GET_USER_AUTHORITIES_FOR_PRODUCT);

        // Blank covers null, empty and whitespace-only ids, all of which are rejected with code
        // 40520 before any token is created.
        if (StringUtils.isBlank(productId)) {
            LOGGER.error(PRODUCT_ID_MUST_BE_SUPPLIED);
            throw new ZalvotorAuthenticationException("40520",
                    PRODUCT_ID_MUST_BE_SUPPLIED);
        }

        final SSOTokenAuthenticationToken ssoTokenAuthenticationToken = new SSOTokenAuthenticationToken(assertion);
        // The user id goes into the IdmUserId field rather than the token id, and this handler
        // adds no currentUser entry, so the user is carried only inside idmUser.
        ssoTokenAuthenticationToken.setIdmUserId(idmUserId);
        ssoTokenAuthenticationToken.setMerchantId(productId);
        ssoTokenAuthenticationToken.setAuthenticated(true);

        final UserRepresentation idmUser = this.idmApiService.getFullIdmUserByIdmUserId(idmUserId);

        final CustomUserRepresentation customUserRepresentation = this.attachProfilesToToken(idmUser);

        ssoTokenAuthenticationToken.add("idmUser", JsonConverterUtil.getJsonString(customUserRepresentation));

        return ssoTokenAuthenticationToken;
    }


    private CustomUserRepresentation attachProfilesToToken(final UserRepresentation userRepresentation) {
        LOGGER.info(STARTING_TOKEN_GRANTING_FOR_GENERIC_TOKEN_USER_REPRESENTATION, userRepresentation);


        final CustomUserRepresentation userRepresentationProfile = new CustomUserRepresentation();
        BeanUtils.copyProperties(userRepresentation, userRepresentationProfile);

        // Nothing is caught here, so a failing profile lookup fails the whole token request. A
        // null result just leaves the profiles unset.
        final IdmUserProfile idmUserProfile = this.profileApiService.getProfileForIdmUser(userRepresentation.getId());

        if (idmUserProfile != null) {
            userRepresentationProfile.setProfiles(idmUserProfile.getProfiles());
        }

        return userRepresentationProfile;
    }
}
