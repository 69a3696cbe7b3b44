package com.zalvotor.auth.core.security.ssot;

import java.util.Map;

public interface GrantedAuthorityHandler {

        /**
	 * Retrieve the authorities for the specified user
	 *
	 * @param userId The user identifier.
	 * @param productType The product type.
	 * @param productId The product id.
	 * @return Authorities for the specified user.
	 */
	SSOTokenAuthenticationToken getUserAuthoritiesForProduct(String userId, String productType, String productId, final Map<String,Object> additionalParams);

}
