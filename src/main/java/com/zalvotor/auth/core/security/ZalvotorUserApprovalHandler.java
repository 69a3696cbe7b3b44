/*
 * Decides whether a resource owner has approved an OAuth2 authorization request. isApproved first,
 * when enabled, asks getApprovalFromToken whether a token already exists for this client and user.
 * It then rejects unauthenticated users. Finally it accepts either an explicit user_oauth_approval
 * of true or a token request from a client in autoApproveClients. The token lookup reads the field
 * that only setTokenServices sets.
 */
package com.zalvotor.auth.core.security;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.AuthorizationRequest;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.approval.TokenServicesUserApprovalHandler;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;

public class ZalvotorUserApprovalHandler extends TokenServicesUserApprovalHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(ZalvotorUserApprovalHandler.class);

	private List<String> autoApproveClients = new ArrayList<String>();
	/**
	 * Off by default, so the existing-token lookup is skipped unless it is enabled through
	 * setUseTokenServices.
	 */
	private boolean useTokenServices = false;
	private AuthorizationServerTokenServices tokenServices;

	@Override
	public boolean isApproved(AuthorizationRequest authorizationRequest, Authentication userAuthentication) {
		LOGGER.debug("Resource owner approval check request received");

		boolean trustedClient = autoApproveClients.contains(authorizationRequest.getClientId());
		Object principal = userAuthentication.getPrincipal();
		// Check whether consent is already given for the same combination of user and client
		if (useTokenServices && getApprovalFromToken(authorizationRequest, userAuthentication)) {
			LOGGER.info("A valid resource owner approval is already granted with the authentication [{}]", principal);
			return true;
		} else if (!userAuthentication.isAuthenticated()) {
			LOGGER.warn("Resource owner is not authenticated");
			return false;
		}
		// Check whether approval is provided explicitly
		String resourceOwnerApproval = authorizationRequest.getApprovalParameters().get("user_oauth_approval");
		// The value is compared ignoring case, so TRUE and true both count; a missing parameter
		// means not approved.
		boolean approved = resourceOwnerApproval != null && resourceOwnerApproval.equalsIgnoreCase(Boolean.TRUE.toString());
		LOGGER.info("Resource owner [{}], granted the approval [{}]", principal, approved);
		
		// For example, a request with response type token from a listed client is approved without
		// the parameter, while a code request from the same client is not.
		return approved || ((authorizationRequest.getResponseTypes().contains("token")) && trustedClient);
	}
	
	public boolean getApprovalFromToken(AuthorizationRequest authorizationRequest, Authentication userAuthentication) {
		String flag = authorizationRequest.getApprovalParameters().get("user_oauth_approval");
		boolean approved = flag != null && flag.toLowerCase().equals(Boolean.TRUE.toString());
		
		// This object is built only to look up a stored token for this request and user through
		// the token services.
		OAuth2Authentication authentication = new OAuth2Authentication(authorizationRequest, userAuthentication);
		
		LOGGER.info("Looking up existing token for issues to client [{}], user [{}]. scope [{}]", new Object[]{authorizationRequest.getClientId(), userAuthentication.getName(), authorizationRequest.getScope()});
		OAuth2AccessToken accessToken = tokenServices.getAccessToken(authentication);
		
		if(accessToken != null){
			LOGGER.debug("Consent is already given with the token [{}]", accessToken);
			approved = true;
		} else{
			LOGGER.debug("Checking explicit approval");
			// With no existing token, this falls back to the explicit flag, which counts only for
			// an authenticated user.
			approved = userAuthentication.isAuthenticated() && approved;
		}	
		return approved;
	}


	public void setUseTokenServices(boolean useTokenServices) {
		this.useTokenServices = useTokenServices;
	}

	public void setAutoApproveClients(List<String> autoApproveClients) {
		// An empty list leaves the current one in place; a non-empty list is kept by reference.
		if (!autoApproveClients.isEmpty()) {
			this.autoApproveClients = autoApproveClients;
		}
	}

	@Override
	public void setTokenServices(AuthorizationServerTokenServices tokenServices) {
		super.setTokenServices(tokenServices);
		this.tokenServices = tokenServices;
	}
}
