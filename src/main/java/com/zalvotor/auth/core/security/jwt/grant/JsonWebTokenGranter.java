/*
 * Implements an OAuth2 token grant in which the client sends a signed JSON Web Token in the
 * "assertion" request parameter instead of user credentials. The inherited AbstractTokenGranter
 * looks up the client and issues the access token for the grant type taken from
 * TokenGrantType.JWT. It calls getOAuth2Authentication here to build the user side of the
 * authentication. That method wraps the assertion in a JWTAuthenticationToken, has the
 * JWTCodeService verify it and fill it with user details, and pairs the result with the original
 * request.
 */
package com.zalvotor.auth.core.security.jwt.grant;

import com.zalvotor.auth.core.beans.TokenGrantType;
import com.zalvotor.auth.core.security.jwt.JWTAuthenticationToken;
import com.zalvotor.auth.core.security.jwt.JWTCodeService;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.oauth2.common.exceptions.OAuth2Exception;
import org.springframework.security.oauth2.provider.AuthorizationRequest;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.AbstractTokenGranter;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;

public class JsonWebTokenGranter extends AbstractTokenGranter {

  private static final Logger LOGGER = LoggerFactory.getLogger(JsonWebTokenGranter.class);
  /**
   * Passed to the superclass, so this granter handles only requests whose grant_type equals this
   * value.
   */
  private static final String GRANT_TYPE = TokenGrantType.JWT.value();
  private static final String AN_ASSERTION_MUST_BE_SUPPLIED = "An assertion must be supplied.";

  private static final String ASSERTION = "assertion";
  private static final String ACCOUNT_ID = "accountId";
  private static final String ENTERING_JSON_WEB_TOKEN_GRANTER_GET_OAUTH2_AUTHENTICATION =
      "Entering JsonWebTokenGranter getOAuth2Authentication(..)";

  private JWTCodeService jwtCodeService;

  public JsonWebTokenGranter(AuthorizationServerTokenServices tokenServices,
      ClientDetailsService clientDetailsService, JWTCodeService jwtCodeService) {
    super(tokenServices, clientDetailsService, GRANT_TYPE);
    this.jwtCodeService = jwtCodeService;

  }

  @Override
  protected OAuth2Authentication getOAuth2Authentication(AuthorizationRequest authorizationRequest) {
    LOGGER.info(ENTERING_JSON_WEB_TOKEN_GRANTER_GET_OAUTH2_AUTHENTICATION);

    Map<String, String> parameters = authorizationRequest.getAuthorizationParameters();
    String assertion = parameters.get(ASSERTION);
    // isBlank covers a missing parameter (null), an empty value and a whitespace-only value, so
    // all three are rejected before any verification work.
    if (StringUtils.isBlank(assertion)) {
      LOGGER.error(AN_ASSERTION_MUST_BE_SUPPLIED);
      throw new OAuth2Exception(AN_ASSERTION_MUST_BE_SUPPLIED);
    }
    JWTAuthenticationToken jwtAuthenticationToken = new JWTAuthenticationToken(assertion);
    // The service verifies the token and fills this same token object in place, and its
    // verification failures propagate out of this method. The AccessToken it returns is not needed
    // here.
    jwtCodeService.populateJwtTokenWithUserInfo(jwtAuthenticationToken);
    return new OAuth2Authentication(authorizationRequest, jwtAuthenticationToken);

  }
}
