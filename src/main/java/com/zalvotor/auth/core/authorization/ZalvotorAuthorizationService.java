package com.zalvotor.auth.core.authorization;

import java.util.Map;

/**
 * A public facing interface for the OAuth2AuthorizationEndpoint feature.
 *
 * Primary purpose is to handle abstractions and hide implementation details
 * from the consumer side.
 *
 *
 */
public interface ZalvotorAuthorizationService {

	/**
	 * initiate the authorization flow for an resource owner with the 
	 * consuming client application
	 * 
	 * @param payload
	 * @return String json response 
	 */
	String authorize(Map<String, String> payload);

	/**
	 * facilitate the revocation of granted access to client applications
	 *
	 * @param headerParamMap
	 * @return Boolean
	 */
	Boolean deAuthorize(Map<String, String> headerParamMap);
	
}
