package com.zalvotor.auth.core.authorization;

import com.zalvotor.auth.core.security.oauth.client.CustomClientDetails;
import com.zalvotor.auth.core.util.PayloadUtil;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.common.util.OAuth2Utils;
import org.springframework.security.oauth2.provider.AuthorizationRequest;

/**
 * An utility class for OAuth2 simple use-cases
 *
 */
public final class AuthorizationUtil {
	
	/**
	 * Static helpers only; this class is never instantiated.
	 */
	private AuthorizationUtil() {}

	/**
	 * create json response with the redirect uri and access token details for
	 * implicit grant type as client response
	 *
	 * @param authorizationRequest
	 * @param accessToken
	 * @return String formatted json response
	 */
	public static String getRedirectUrlWithTokenJson(AuthorizationRequest authorizationRequest,
			OAuth2AccessToken accessToken) {
		Map<String,String> map = new HashMap<>();

		String requestedRedirect = authorizationRequest.getRedirectUri();



		map.put("redirect_uri", requestedRedirect);
		map.put("access_token", accessToken.getValue());
		map.put("token_type", accessToken.getTokenType());
		String state = authorizationRequest.getState();

		// state is included only when the request carried one.
		if (state!=null) {
			map.put("state", state);
		}

		// expires_in is sent as a string, for example 3600 becomes "3600".
		map.put("expires_in", String.valueOf(accessToken.getExpiresIn()));

		String originalScope = authorizationRequest.getAuthorizationParameters().get("original_scope");

		// The requested scope text is echoed back only when its parsed set equals the granted
		// scope. Otherwise the granted set is formatted instead. For example, a request for "read
		// write" granted only {read} returns "read".
		if (originalScope==null || !OAuth2Utils.parseParameterList(originalScope).equals(accessToken.getScope())) {
			map.put("scope", String.valueOf(OAuth2Utils.formatParameterList(accessToken.getScope())));
		} else {
			map.put("scope", originalScope);
		}

		// Additional token information is written last, so its keys can overwrite the standard
		// fields above. Entries with null values are dropped, and all other values are turned into
		// strings.
		for (Map.Entry<String, Object> entry:accessToken.getAdditionalInformation().entrySet()) {
			if (entry.getValue() != null) {
				map.put(entry.getKey(), String.valueOf(entry.getValue()));
			}
		}

        // Grant details are nested under "response", next to approval_required set to false.
        Map<String,Object> resultMap = new HashMap<>();
		resultMap.put("approval_required",Boolean.FALSE);
		resultMap.put("response",map);

		return PayloadUtil.parseObject(resultMap,MediaType.APPLICATION_JSON_VALUE);

	}

	/**
	 * create json response with the redirect uri and authorization code for
	 * grant type authorization_code as client response
	 *
	 * @param authorizationRequest
	 * @param authorizationCode
	 * @return String formatted json response
	 */
	public static String getRedirectUrlWithCodeJson(AuthorizationRequest authorizationRequest,
			String authorizationCode) {
		Map<String,String> map = new HashMap<>();
		map.put("redirect_uri", authorizationRequest.getRedirectUri());
		map.put("code", authorizationCode);

		if (authorizationRequest.getState() !=null) {
			map.put("state", authorizationRequest.getState());
		}

		Map<String,Object> resultMap = new HashMap<>();

		resultMap.put("approval_required", Boolean.FALSE);
		resultMap.put("response", map);

		return PayloadUtil.parseObject(resultMap,MediaType.APPLICATION_JSON_VALUE);


	}

	/**
	 * A util method to render the resource owner approval page path to the client
	 * application.
	 *
	 * @param authorizationRequest
	 * @param customClientDetails
	 * @param userApprovalPage
	 */
	public static String getApprovalRequestJson(AuthorizationRequest authorizationRequest,
			CustomClientDetails customClientDetails,
            String userApprovalPage) {
        Map<String, String> map = new HashMap<>();

        map.put("user_approval_page", userApprovalPage);
        // This map holds only strings, so approval_required is "true" here. The other responses
        // use Boolean.FALSE.
        map.put("approval_required", Boolean.TRUE.toString());
        map.put("client_id", customClientDetails.getClientId());
        map.put("client", customClientDetails.getName());
		if (authorizationRequest.getState() !=null) {
			map.put("state",authorizationRequest.getState());
		}

		return PayloadUtil.parseObject(map,MediaType.APPLICATION_JSON_VALUE);
	}

}
