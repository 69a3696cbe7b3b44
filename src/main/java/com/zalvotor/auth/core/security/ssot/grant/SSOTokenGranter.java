/*
 * Handles the SSO token grant. grant checks the grant type and the client's permission for it,
 * attaches the client details to the request and asks the inherited getAccessToken for a token.
 * getOAuth2Authentication builds the authentication from the request parameters: it requires
 * "assertion" and "client_id", exchanges them through the SSO token service for an IDM user
 * session, and passes the session's user id, the optional "productId" and the assertion to the
 * injected default authority handler. The handler's token gets the client id and IDM user id
 * before being wrapped with the request.
 */
package com.zalvotor.auth.core.security.ssot.grant;

import com.zalvotor.auth.core.beans.TokenGrantType;
import com.zalvotor.auth.core.beans.idm.IdmUserSession;
import com.zalvotor.auth.core.security.ZalvotorAuthenticationException;
import com.zalvotor.auth.core.security.ZalvotorTokenGranter;
import com.zalvotor.auth.core.security.ssot.GrantedAuthorityHandler;
import com.zalvotor.auth.core.security.ssot.SSOTokenAuthenticationToken;
import com.zalvotor.auth.core.security.ssot.impl.SSOTokenServiceImpl;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.AuthorizationRequest;
import org.springframework.security.oauth2.provider.ClientDetails;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.DefaultAuthorizationRequest;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;

public class SSOTokenGranter extends ZalvotorTokenGranter  {

	private static final Logger LOGGER = LoggerFactory.getLogger(SSOTokenGranter.class);

	private static final String GRANT_TYPE = TokenGrantType.SSO_TOKEN.value();
	private static final String AN_ASSERTION_MUST_BE_SUPPLIED = "An assertion must be supplied.";
	private static final String ASSERTION = "assertion";
	private static final String ENTERING_SSOTOKEN_GRANTER_GET_OAUTH2_AUTHENTICATION = "Entering SSOTokenGranter getOAuth2Authentication(..)";
	private static final String CLIENT_ID = "client_id";
	private static final String PRODUCT_ID = "productId";
	private static final String PROVIDED_SSO_TOKEN_IS_INVALID = "Provided SSO token is invalid";
	public static final String CLIENT_ID_MUST_BE_SUPPLIED = "Client Id must be supplied";

	/**
	 * Set only by the constructor and typed as the concrete implementation, not the
	 * SSOTokenService interface.
	 */
	private SSOTokenServiceImpl ssoTokenService;

	/**
	 * Injected by bean name into the field, so it is set after construction and is not a
	 * constructor argument.
	 */
	@Qualifier("defaultGrantedAuthorityHandler")
	@Autowired
	private GrantedAuthorityHandler grantedAuthorityHandler;

	/**
	 * Kept here as well as passed to the parent, because grant loads client details itself.
	 */
	private ClientDetailsService clientDetailsService;

	/**
	 * 
	 * @param tokenServices
	 * @param clientDetailsService
	 * @param ssoTokenService
	 *            Which has the ability to retrieveSsoTokenInformation
	 */
	public SSOTokenGranter(AuthorizationServerTokenServices tokenServices, ClientDetailsService clientDetailsService,
			SSOTokenServiceImpl ssoTokenService) {
		super(tokenServices, clientDetailsService, GRANT_TYPE);
		this.clientDetailsService = clientDetailsService;
		this.ssoTokenService = ssoTokenService;
	}

	public OAuth2Authentication getOAuth2Authentication(AuthorizationRequest authorizationRequest) {

		LOGGER.debug(ENTERING_SSOTOKEN_GRANTER_GET_OAUTH2_AUTHENTICATION);
		final Map<String, String> parameters = authorizationRequest.getAuthorizationParameters();
		final String assertion = parameters.get(ASSERTION);

		// isBlank also rejects empty and whitespace-only assertions; each validation failure in
		// this method raises code 40520.
		if (StringUtils.isBlank(assertion)) {
			LOGGER.error(AN_ASSERTION_MUST_BE_SUPPLIED);
			throw new ZalvotorAuthenticationException("40520", AN_ASSERTION_MUST_BE_SUPPLIED);
		}

		// productId is optional and may be null; it is passed to the handler without any check.
		final String productId = parameters.get(PRODUCT_ID);

		// Retrieve the client id
		String clientId = parameters.get(CLIENT_ID);
		if (StringUtils.isBlank(clientId)) {
			LOGGER.error(CLIENT_ID_MUST_BE_SUPPLIED);
			throw new ZalvotorAuthenticationException("40520", CLIENT_ID_MUST_BE_SUPPLIED);
		}

		// Retrieve the userId with the ssoToken
		final IdmUserSession idmUserSession = this.ssoTokenService.retrieveSsoTokenInformation(clientId, assertion);

		String idmUserId = idmUserSession.getUser().getId();

		// A blank IDM user id from the session is treated as an invalid SSO token.
		if (StringUtils.isBlank(idmUserId)) {
			LOGGER.error(PROVIDED_SSO_TOKEN_IS_INVALID);
			throw new ZalvotorAuthenticationException("40520", PROVIDED_SSO_TOKEN_IS_INVALID);
		}

		// Default authorities handler or using product authorities
		final SSOTokenAuthenticationToken authToken = grantedAuthorityHandler.getUserAuthoritiesForProduct(idmUserId, productId, assertion, null);

		// Set up the client details value
		authToken.setClientId(clientId);
                // The IDM user id is recorded on the token as well as being passed to the handler.
                authToken.setIdmUserId(idmUserId);
		// The original request is wrapped as given, without making a copy.
		return new OAuth2Authentication(authorizationRequest, authToken);
	}

	@Override
	public OAuth2AccessToken grant(String grantType, AuthorizationRequest authorizationRequest) {

		// For other grant types it returns null before loading any client details.
		if (!GRANT_TYPE.equals(grantType)) {
			return null;
		}

		// This client id comes from the request object, while getOAuth2Authentication reads the
		// client_id parameter.
		String clientId = authorizationRequest.getClientId();
		ClientDetails client = clientDetailsService.loadClientByClientId(clientId);
		// The loaded client and the grant type go through the inherited validateGrantType before
		// any token is requested.
		validateGrantType(grantType, client);

		// Client details are attached only to a DefaultAuthorizationRequest; requests of other
		// types continue without them.
		if (authorizationRequest instanceof DefaultAuthorizationRequest) {
			((DefaultAuthorizationRequest) authorizationRequest).addClientDetails(client);
		}

		LOGGER.debug("Getting access token for: {}", clientId);

		return this.getAccessToken(authorizationRequest);

	}
}
