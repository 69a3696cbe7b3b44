package com.zalvotor.auth.core.security.ssot;

import java.util.Map;

/**
 * Builds the authentication token for a user and product from an SSO assertion. SSOTokenGranter
 * may pass a null productId and always passes null additionalParams.
 */
public interface GrantedAuthorityHandler {

        /**
	 * Retrieve the authorities for the specified user
	 *
	 * @param userId The user identifier.
	 * @param productId The product id.
	 * @param assertion The SSO token.
	 * @return Authorities for the specified user.
	 */
	SSOTokenAuthenticationToken getUserAuthoritiesForProduct(String userId, String productId, String assertion, final Map<String,Object> additionalParams);

}
