/*
 * Verifies a signed access token carried in a JWTAuthenticationToken, then enriches that same
 * token object with the user's identity-management record and profile data. validateJwtToken
 * checks the token in this order: signature and issuer through RSATokenVerifierUtil, then
 * audience, then preferred username. It can also cross-check the user in IDM before marking the
 * token authenticated, and each of its own rejections throws ZalvotorAuthenticationException with
 * code "40160". populateJwtTokenWithUserInfo runs that validation first, looks up the full IDM
 * user by the token subject, and attaches the user JSON, an AuthUser and the IDM id to the token.
 * The issuer and audience lists come from comma-separated properties and are trimmed in init.
 */
package com.zalvotor.auth.core.security.jwt.impl;

import com.zalvotor.auth.core.beans.AuthUser;
import com.zalvotor.auth.core.beans.CustomUserRepresentation;
import com.zalvotor.auth.core.security.ZalvotorAuthenticationException;
import com.zalvotor.auth.core.security.jwt.JWTAuthenticationToken;
import com.zalvotor.auth.core.security.jwt.JWTCodeService;
import com.zalvotor.auth.core.service.IdmApiService;
import com.zalvotor.auth.core.service.ProfileApiService;
import com.zalvotor.auth.core.util.RSATokenVerifierUtil;
import com.zalvotor.beans.util.JsonConverter;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import net.cake.profile.beans.IdmUserProfile;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.keycloak.common.VerificationException;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.idm.UserRepresentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.GrantedAuthority;

public class JWTCodeServiceImpl implements JWTCodeService {


  private static final Logger LOGGER = LoggerFactory.getLogger(JWTCodeServiceImpl.class);

  private static final String JWT_GRANT_HAS_FAILED_DUE_TO_VERIFICATION_FAILURE =
      "jwt grant has failed due to verification failure";
  private static final String JWT_MUST_CONTAIN_A_VALID_AUDIENCE = "JWT must contain a valid audience";
  private static final String AUTHORIZING_SERVER_REJECTING_DUE_TO_UNAVAILABILITY_OF_SUPPORTING_AUDIENCE =
      "Authorizing server rejecting due to unavailability of supporting audience";
  private static final String JWT_TOKEN_DOES_NOT_CONTAIN_A_VALUE_USERNAME =
      "JWT token does not contain a value username";
  private static final String PROVIDED_JWTAUTHENTICATION_TOKEN_SHOULD_NOT_BE_NULL =
      "Provided JWTAuthenticationToken should not be null {}";
  private static final String POSTCONSTRUCT_INIT_IN_JWT_SERVICE = "Postconstruct init in JWT service";
  private static final String PREPARING_TO_VERIFY_THE_SIGNATURE = "Preparing to verify the signature";
  private static final String PREPARING_TO_VERIFY_THE_JWT_AUDIENCE =
      "Preparing to verify the jwtAudience {}";
  private static final String PREPARING_TO_FETCH_USER_BY_USER_ID = "Preparing to fetch user by userId {}";
  private static final String PREPARING_TO_VALIDATE_JWT_TOKEN = "Preparing to validate the JWT token";
  private static final String COMPLETE_JWT_TOKEN_VALIDATION = "JWT token validation complete";
  private static final String PREPARING_TO_POPULATE_JWT_TOKEN_WITH_USER_INFO =
      "Preparing to populate the JWT token with user info";
  private static final String COMPLETE_POPULATE_JWT_TOKEN_WITH_USER_INFO =
      "Populating of user info to JWT token complete";
  private static final String ADDING_USER_IDM_JSON = "Adding the user idm json {}";
  private static final String ENTERED_POPULATE_PROFILE_INFORM_ON_JWT_TOKEN_FOR_USER_REP_ADDITIONAL_PARAMS =
      "Entered populate Profile inform on jwt token for userRep [{}], additionalParams [{}]";

  private static final String STARTING_TOKEN_GRANTING_FOR_GENERIC_TOKEN_USER_REPRESENTATION =
      "Starting token granting for generic token userRepresentation {}";
  private static final String ERROR_THROWN_WHILE_RETRIEVING_PROFILE_BUT_PROCEEDING =
      "Error thrown while retrieving profile but proceeding since tokens (not bound to account) can be granted even if profile does not exist";

  private static final String VALID_USER_PROFILE_FOUND = "Valid user profile found for IDM User Id: {}";
  
  
  /**
   * Key handed to the token verifier to check JWT signatures.
   */
  @Autowired
  @Qualifier("publicKey")
  private PublicKey realmKey;


  /**
   * The SpEL split keeps any spaces around entries, so "a, b" becomes ["a", " b"] until init trims
   * them.
   */
  @Value("#{'${zalvotor.idm.issuer.list}'.split(',')}")
  private List<String> issuerList;

  /**
   * Allowed audience values. A token passes only if every audience it names appears here.
   */
  @Value("#{'${zalvotor.idm.jwt.audience}'.split(',')}")
  private List<String> audience;

  /**
   * When true, validation also asks IdmApiService to confirm that the token's subject and username
   * exist.
   */
  @Value("${zalvotor.user.crosscheck}")
  private boolean userExistenceCrossCheck;

  @Autowired
  @Qualifier("idmApiService")
  private IdmApiService idmApiService;
  
  @Autowired
  @Qualifier("profileApiService")
  private ProfileApiService profileApiService;

  /**
   * Runs once after injection and replaces both lists with trimmed copies, so a configured " b"
   * matches a token value "b". Validation compares against these lists as they are, with no
   * trimming of its own.
   */
  @PostConstruct
  public void init() {
    LOGGER.info(POSTCONSTRUCT_INIT_IN_JWT_SERVICE);
    List<String> trimmedIssuerList = new ArrayList<>();
    for (String issuer : issuerList) {
      trimmedIssuerList.add(issuer.trim());
    }
    this.issuerList = trimmedIssuerList;


    List<String> trimmedAudienceList = new ArrayList<>();
    for (String singleAudience : audience) {
      trimmedAudienceList.add(singleAudience.trim());
    }
    this.audience = trimmedAudienceList;
  }
  

  /*
   * Checks that the token's signature, issuer, audience and username are valid and marks the token
   * as authenticated.
   */
  @Override
  public AccessToken validateJwtToken(JWTAuthenticationToken jwtAuthenticationToken) {
    LOGGER.info(PREPARING_TO_VALIDATE_JWT_TOKEN);
    // A null token or null credentials skips all checks and falls through to the rejection at the
    // end.
    if (jwtAuthenticationToken != null && jwtAuthenticationToken.getCredentials() != null) {
      AccessToken accessToken;
      String jsonWebToken = (String) jwtAuthenticationToken.getCredentials();

      try {
        LOGGER.info(PREPARING_TO_VERIFY_THE_SIGNATURE);
        // The realm key and the trimmed issuer list go to the verifier. A VerificationException is
        // rewrapped with its message and cause kept.
        accessToken = RSATokenVerifierUtil.verifyToken(jsonWebToken, realmKey, issuerList);
      } catch (VerificationException e) {
        LOGGER.error(JWT_GRANT_HAS_FAILED_DUE_TO_VERIFICATION_FAILURE);
        throw new ZalvotorAuthenticationException("40160",
            JWT_GRANT_HAS_FAILED_DUE_TO_VERIFICATION_FAILURE, ExceptionUtils.getMessage(e), e);
      }

      // A token with no audience claim is rejected outright; it is not treated as an empty
      // audience.
      if (accessToken.getAudience() == null) {
        LOGGER.error(JWT_MUST_CONTAIN_A_VALID_AUDIENCE);
        throw new ZalvotorAuthenticationException("40160", JWT_MUST_CONTAIN_A_VALID_AUDIENCE);
      }

      // Joining and splitting again gives a flat list, e.g. ["api","web"] becomes "api,web" and
      // then ["api","web"]. The trim acts only on the two ends of the joined string, not on each
      // element.
      String jwtAudienceString = StringUtils.join(accessToken.getAudience(), ",");
      List<String> jwtAudienceList = Arrays.asList(jwtAudienceString.trim().split(","));
      LOGGER.info(PREPARING_TO_VERIFY_THE_JWT_AUDIENCE, jwtAudienceList);
      // Subset check: with configured [api, web], a token with [api] passes and a token with [api,
      // admin] fails. Configured values missing from the token do not matter.
      if (!audience.containsAll(jwtAudienceList)) {
        LOGGER.error(AUTHORIZING_SERVER_REJECTING_DUE_TO_UNAVAILABILITY_OF_SUPPORTING_AUDIENCE);
        throw new ZalvotorAuthenticationException("40160",
            AUTHORIZING_SERVER_REJECTING_DUE_TO_UNAVAILABILITY_OF_SUPPORTING_AUDIENCE);
      }

      String userId = accessToken.getSubject();
      String preferredUsername = accessToken.getPreferredUsername();
      // Only the username is checked for blankness here; the subject is used as returned.
      if (StringUtils.isBlank(preferredUsername)) {
        LOGGER.error(JWT_TOKEN_DOES_NOT_CONTAIN_A_VALUE_USERNAME);
        throw new ZalvotorAuthenticationException("40160", JWT_TOKEN_DOES_NOT_CONTAIN_A_VALUE_USERNAME);
      }

      // With the cross-check off, a token that passed the checks above is accepted without
      // contacting IDM.
      if (userExistenceCrossCheck) {
        idmApiService.verifyTokenUserInIdm(userId, preferredUsername);
      }

      LOGGER.info(COMPLETE_JWT_TOKEN_VALIDATION);
      // The token is marked authenticated only after every check above has passed.
      jwtAuthenticationToken.setAuthenticated(true);
      return accessToken;
    }
    // Reached only when the token or its credentials are null.
    LOGGER.error(PROVIDED_JWTAUTHENTICATION_TOKEN_SHOULD_NOT_BE_NULL, jwtAuthenticationToken);
    throw new ZalvotorAuthenticationException("40160", PROVIDED_JWTAUTHENTICATION_TOKEN_SHOULD_NOT_BE_NULL);

  }

  @Override
  public AccessToken populateJwtTokenWithUserInfo(JWTAuthenticationToken jwtAuthenticationToken) {
    LOGGER.info(PREPARING_TO_POPULATE_JWT_TOKEN_WITH_USER_INFO);
    // Validation throws on any rejection, so no IDM lookup happens for an invalid token. It also
    // supplies the subject used as the IDM user id.
    AccessToken accessToken = this.validateJwtToken(jwtAuthenticationToken);
    String userId = accessToken.getSubject();
    LOGGER.info(PREPARING_TO_FETCH_USER_BY_USER_ID, userId);
    UserRepresentation idmUser = idmApiService.getFullIdmUserByIdmUserId(userId);

    // A null map means no extra parameters are merged into the token details.
    populateProfileInfoOnJwtToken(idmUser, jwtAuthenticationToken, null);

    LOGGER.info(COMPLETE_POPULATE_JWT_TOKEN_WITH_USER_INFO);
    return accessToken;
  }

  /**
   * Writes the user JSON under "idmUser", any additional params, the AuthUser under "currentUser"
   * and the IDM id onto the given token, then returns that same instance.
   */
  private JWTAuthenticationToken populateProfileInfoOnJwtToken(UserRepresentation userRepresentation,
      JWTAuthenticationToken jwtAuthenticationToken, Map<String, Object> additionalParams) {
    LOGGER.info(ENTERED_POPULATE_PROFILE_INFORM_ON_JWT_TOKEN_FOR_USER_REP_ADDITIONAL_PARAMS,
        userRepresentation, additionalParams);
    final CustomUserRepresentation userRepresentationProfile = attachProfilesToToken(userRepresentation);
    String userIdmJson = JsonConverter.getJsonString(userRepresentationProfile);
    LOGGER.info(ADDING_USER_IDM_JSON, userIdmJson);
    jwtAuthenticationToken.addMoreDetails("idmUser", userIdmJson);
    jwtAuthenticationToken.setAuthenticated(true);
    if (additionalParams != null && additionalParams.size() > 0) {
      jwtAuthenticationToken.addAllToMoreDetails(additionalParams);
    }

    // Authorities are read from the token as they stand at this point.
    AuthUser user = this.populateAuthUser(userRepresentation.getId(), userRepresentation.getUsername(),
        jwtAuthenticationToken.getAuthorities());

    jwtAuthenticationToken.add("currentUser", user);
    jwtAuthenticationToken.setIdmUserId(userRepresentation.getId());

    return jwtAuthenticationToken;
  }



  /**
   * Builds a CustomUserRepresentation from the IDM user and adds profiles when the profile lookup
   * returns one. A null result or a ZalvotorAuthenticationException leaves profiles unset.
   */
  private CustomUserRepresentation attachProfilesToToken(UserRepresentation userRepresentation) {
    LOGGER.info(STARTING_TOKEN_GRANTING_FOR_GENERIC_TOKEN_USER_REPRESENTATION, userRepresentation);
    final CustomUserRepresentation userRepresentationProfile = new CustomUserRepresentation();
    // Spring BeanUtils copies properties whose names and types match, by reference.
    BeanUtils.copyProperties(userRepresentation, userRepresentationProfile);
    try {
      IdmUserProfile idmUserProfile = profileApiService.getProfileForIdmUser(userRepresentation.getId());
      if (idmUserProfile != null) {
        LOGGER.info(VALID_USER_PROFILE_FOUND, userRepresentation.getId());
        userRepresentationProfile.setProfiles(idmUserProfile.getProfiles());
      }
    } catch (ZalvotorAuthenticationException e) {
      LOGGER.warn(ERROR_THROWN_WHILE_RETRIEVING_PROFILE_BUT_PROCEEDING, e);
    }

    return userRepresentationProfile;

  }
  
  
  /**
   * The id is set after construction. The constructor receives the username, a null second
   * argument, the authorities and four true flags.
   */
  private AuthUser populateAuthUser(String userId, String username, Collection<? extends GrantedAuthority> authorities) {

    AuthUser user = new AuthUser(username, null, authorities, true, true, true, true);
    user.setId(userId);
    return user;

  }
  

}
