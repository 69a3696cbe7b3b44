/*
 * Drives the authorization_code and implicit flows for an already authenticated user and returns
 * the outcome as a JSON string rather than a redirect. authorize checks the security-context user
 * and response_type, builds a request through the inherited authorization request manager,
 * resolves the redirect and asks the UserApprovalHandler for approval. It then grants a token,
 * issues a code, or returns the consent-page payload built by AuthorizationUtil. deAuthorize hands
 * token revocation to CustomTokenServices. Collaborators are injected by setters, and
 * afterPropertiesSet checks them, so the setters must run before that call.
 */
package com.zalvotor.auth.core.authorization.impl;

import com.zalvotor.auth.core.authorization.AuthorizationUtil;
import com.zalvotor.auth.core.authorization.ZalvotorAuthorizationService;
import com.zalvotor.auth.core.beans.TokenGrantType;
import com.zalvotor.auth.core.security.ZalvotorAuthenticationException;
import com.zalvotor.auth.core.security.oauth.client.CustomClientDetails;
import com.zalvotor.auth.core.token.CustomTokenServices;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.common.util.OAuth2Utils;
import org.springframework.security.oauth2.provider.AuthorizationRequest;
import org.springframework.security.oauth2.provider.ClientDetails;
import org.springframework.security.oauth2.provider.DefaultAuthorizationRequest;
import org.springframework.security.oauth2.provider.approval.UserApprovalHandler;
import org.springframework.security.oauth2.provider.code.AuthorizationCodeServices;
import org.springframework.security.oauth2.provider.code.AuthorizationRequestHolder;
import org.springframework.security.oauth2.provider.endpoint.AbstractEndpoint;
import org.springframework.security.oauth2.provider.endpoint.RedirectResolver;
import org.springframework.util.Assert;

/**
 * Custom Authorization Service Implementation to be utilized for authorization
 * handling apart from the delegation specified by Spring OAuth2. Providing
 * flexibility to handle related flows manually during token generation.
 * 
 *
 */

public class ZalvotorAuthorizationServiceImpl extends AbstractEndpoint implements ZalvotorAuthorizationService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ZalvotorAuthorizationServiceImpl.class);

	private RedirectResolver redirectResolver;

	private UserApprovalHandler userApprovalHandler;

	private AuthorizationCodeServices authorizationCodeServices;

	private String userApprovalPage;

	private CustomTokenServices customTokenServices;

	/**
	 * set properties and assert the provided values for the users in case of
	 * validation failure.
	 */
	@Override
	public void afterPropertiesSet() {
		// The superclass check throws a checked exception; it is logged here with its cause and
		// replaced by an unchecked IllegalArgumentException carrying only the message.
		try {
			super.afterPropertiesSet();
		} catch (Exception e) {
			String msg = "An error occurred while verifying variables after bean initialization";
			LOGGER.error(msg,e);
			throw new IllegalArgumentException(msg);
		}
		Assert.notNull(redirectResolver, "No valid redirect resolver provided");
		Assert.notNull(userApprovalHandler, "No valid user approval handler provided");
		Assert.notNull(authorizationCodeServices, "No valid authorization code service provided");
		Assert.notNull(userApprovalPage, "A valid user approval page is must");
	}

	/**
	 * Handle authorization_code and implicit grant types as a super set of the two.
	 * Therefore the detection will be a matter of response type param.
	 *
	 * <b>response_type</b> should be present in the payload. <b>token</b> value
	 * would route the workflow to the <b>implicit grant type</b>. <b>code</b> value
	 * would route the workflow to the <b>authorization code grant type</b>.
	 * 
	 * @param payload
	 * @return String json response (required for authorization_code and implicit grant types)
	 */
	@Override
	public String authorize(Map<String, String> payload) {
		LOGGER.info("handling auth_code generation for authorization_code and implicit grant types: [{}]",payload);
		// Working on a copy keeps the added original_scope entry out of the caller's map. A null
		// payload becomes an empty map, which then fails validation because it has no
		// response_type.
		Map<String,String> parameters = payload != null ?
				new LinkedHashMap<>(payload)
				: new LinkedHashMap<>();

		// ensure a defined response type is provided at the initial layer of workflow
		String responseType = parameters.get("response_type");
		// For example "code token" parses to {code, token}; since token is checked first once
		// approved, such a request takes the implicit route.
		Set<String> responseTypes = OAuth2Utils.parseParameterList(responseType);
		Authentication authUser = SecurityContextHolder.getContext().getAuthentication();
		// Runs before any client lookup, so an unauthenticated caller or an unsupported response
		// type fails without touching client details.
		validate(authUser,responseTypes);
		// obtain scopes from request
		String originalScope = parameters.get("scope");

		// AuthorizationUtil reads original_scope when building the token response and echoes it
		// only when it parses to exactly the granted scopes.
		if (originalScope != null) {
			parameters.put("original_scope", originalScope);
		}

		// Copied into a DefaultAuthorizationRequest so approval parameters and the redirect can be
		// set on it.
		DefaultAuthorizationRequest incomingRequest = new DefaultAuthorizationRequest(getAuthorizationRequestManager().createAuthorizationRequest(parameters));

		incomingRequest.setApprovalParameters(fetchApprovalParameters(parameters));

		// The resolver checks the requested redirect_uri against the client, which is loaded again
		// by client id.
		String resolvedRedirect = resolveRedirectUri(incomingRequest);

		AuthorizationRequest outgoingRequest = checkApproval(incomingRequest,authUser,resolvedRedirect);

		// The details are loaded once more for the final validation and for the consent payload;
		// getUserApprovalPageResponse casts them to CustomClientDetails.
		ClientDetails clientDetails = getClientDetailsService().loadClientByClientId(outgoingRequest.getClientId());

		getAuthorizationRequestManager().validateParameters(parameters, clientDetails);


		if (outgoingRequest.isApproved()) {
			if (responseTypes.contains("token")) {
				return getImplicitGrantResponse(outgoingRequest);
			}
			return getAuthorizationCodeResponse(outgoingRequest,authUser);
		}
		else {
			// An unapproved request returns the consent page path, client id and client name
			// instead of a code or token.
			return getUserApprovalPageResponse(outgoingRequest,clientDetails);
		}
	}

	/**
	 * Controlled de-authorization for client application access revocation
	 *
	 * @param payload
	 * @return true/false
	 */
	@Override
	public Boolean deAuthorize(Map<String, String> payload) {
		LOGGER.debug("Facilitate the revocation of granted access to client applications via CustomTokenService");
		// The caller's map must not be null; the token value is read from the Bearer key and the
		// client from client_id.
		return customTokenServices.revokeToken(payload.get("Bearer"),payload.get("client_id"));
	}

	private String resolveRedirectUri(AuthorizationRequest authorizationRequest) {
		String redirectUriParameter = authorizationRequest.getAuthorizationParameters().get("redirect_uri");
		return redirectResolver.resolveRedirect(redirectUriParameter, getClientDetailsService().loadClientByClientId(authorizationRequest.getClientId()));
	}

	private AuthorizationRequest checkApproval(AuthorizationRequest authorizationRequest, Authentication authentication, String resolvedRedirect) {
		DefaultAuthorizationRequest requestForApproval = new DefaultAuthorizationRequest(authorizationRequest);
		requestForApproval.setRedirectUri(resolvedRedirect);

		// The handler may return a changed request; it is copied again so its approval flag can be
		// set.
		DefaultAuthorizationRequest outgoingRequest = new DefaultAuthorizationRequest(userApprovalHandler.updateBeforeApproval(requestForApproval, authentication));
		// An approval already present on the incoming request is kept as is; only otherwise does
		// the handler decide.
		boolean approved = authorizationRequest.isApproved();

		if (!approved) {
			approved = userApprovalHandler.isApproved(outgoingRequest, authentication);
			outgoingRequest.setApproved(approved);
		}
		return outgoingRequest;
	}

	private String getImplicitGrantResponse(AuthorizationRequest authorizationRequest) {
		LOGGER.info("Populating implicit grant response for successful authorization");
		// A null token means no granter accepted the implicit grant type for this request, and it
		// is reported with code 40130.
		OAuth2AccessToken token = getTokenGranter().grant(TokenGrantType.IMPLICIT.value(),authorizationRequest);
		if (token == null) {
			String msg = "Unsupported response type: token";
			LOGGER.error(msg);
			throw new ZalvotorAuthenticationException("40130",msg);
		}

		return AuthorizationUtil.getRedirectUrlWithTokenJson(authorizationRequest,token);
	}

	private String getAuthorizationCodeResponse(AuthorizationRequest authorizationRequest, Authentication authUser) {
		LOGGER.info("Populating authorization_code grant response for successful authorization");
		// The code is created from the request together with the authenticated user, so the later
		// token exchange can recover both.
		String authorizationCode = generateCode(authorizationRequest,authUser);
		if (authorizationCode==null) {
			String msg = "No authorization code found in the current request scope.";
			LOGGER.error(msg);
			throw new ZalvotorAuthenticationException("40130",msg);
		}
		return AuthorizationUtil.getRedirectUrlWithCodeJson(authorizationRequest,authorizationCode);
	}

	private String getUserApprovalPageResponse(AuthorizationRequest authorizationRequest,ClientDetails clientDetails) {
		LOGGER.info("Populating resource owner consent page url for apps");
		return AuthorizationUtil.getApprovalRequestJson(authorizationRequest,
				(CustomClientDetails)clientDetails,userApprovalPage);
	}
	
	private void validate(Authentication authUser,Set<String> responseTypes) {
		// An unauthenticated user gets code 40000; a response_type holding neither token nor code,
		// including an empty one, gets 40130.
		if (authUser == null || !authUser.isAuthenticated()) {
			String msg = "User must be authenticated with Spring Security before authorization can be completed.";
			LOGGER.error(msg);
			throw new ZalvotorAuthenticationException("40000",msg);
		}
		if (!responseTypes.contains("token") && !responseTypes.contains("code")) {
			String msg = MessageFormat.format("Unsupported response type provided with the request {0}",responseTypes);
			LOGGER.error(msg);
			throw new ZalvotorAuthenticationException("40130",msg);
		}
	}

	private String generateCode(AuthorizationRequest authorizationRequest, Authentication authUser) {
		AuthorizationRequestHolder combinedAuth = new AuthorizationRequestHolder(authorizationRequest,authUser);
		return authorizationCodeServices.createAuthorizationCode(combinedAuth);
	}

	private Map<String, String> fetchApprovalParameters(Map<String, String> requestParameters) {
		Map<String, String> approvalParameters = new LinkedHashMap<>();
		// Only user_oauth_approval is carried over: a request with user_oauth_approval=true yields
		// {user_oauth_approval=true}, and without it the map is empty.
		if (requestParameters.containsKey("user_oauth_approval")) {
			approvalParameters.put("user_oauth_approval", requestParameters.get("user_oauth_approval"));
		}
		return approvalParameters;
	}

	/**
	 * Configuration setters. The redirect resolver, approval handler, code services and approval
	 * page are verified in afterPropertiesSet, and the token services are used only by
	 * deAuthorize.
	 */
	public void setRedirectResolver(RedirectResolver redirectResolver) {
		this.redirectResolver = redirectResolver;
	}

	public void setUserApprovalHandler(UserApprovalHandler userApprovalHandler) {
		this.userApprovalHandler = userApprovalHandler;
	}

	public void setAuthorizationCodeServices(AuthorizationCodeServices authorizationCodeServices) {
		this.authorizationCodeServices = authorizationCodeServices;
	}

	public void setUserApprovalPage(String userApprovalPage) {
		this.userApprovalPage = userApprovalPage;
	}

	public void setCustomTokenServices(CustomTokenServices customTokenServices) {
		this.customTokenServices = customTokenServices;
	}
}
