package com.zalvotor.auth.core.security;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.common.util.OAuth2Utils;
import org.springframework.security.oauth2.provider.AuthorizationRequest;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.AuthenticationKeyGenerator;

/**
 * An OAuth2Authentication key (for looking up user approvals) generator which
 * allows for multi-factor grant types like PIN which require the PIN to be set
 */
public class ZalvotorKeyGenerator implements AuthenticationKeyGenerator {
	private static final Logger LOGGER = LoggerFactory.getLogger(ZalvotorKeyGenerator.class);

	/**
	 * Only Zalvotor authentications contribute merchant, PIN and second user; null is rejected.
	 */
	public boolean supports(Authentication authentication) {
		return authentication != null && ZalvotorAuthentication.class.isAssignableFrom(authentication.getClass());
	}

	/**
	 * Extracts the relevant details from the principal and the client
	 * authentication and combines them into a single string
	 */
	@Override
	public String extractKey(OAuth2Authentication authentication) {
		// LinkedHashMap keeps insertion order, so toString is stable and equal inputs hash to the
		// same key; reordering the puts changes every key.
		Map<String, String> values = new LinkedHashMap<String, String>();
		AuthorizationRequest authorizationRequest = authentication.getAuthorizationRequest();
		// A client-only authentication has no user, so the username is left out.
		if (!authentication.isClientOnly()) {
			values.put(ZalvotorAuthentication.USERNAME, authentication.getName());
		}

		values.put("client_id", authorizationRequest.getClientId());
		// Scope is optional; formatParameterList joins the scope set into one string.
		if (authorizationRequest.getScope() != null) {
			values.put("scope", OAuth2Utils.formatParameterList(authorizationRequest.getScope()));
		}
		extractKey(authentication.getUserAuthentication(), values);
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			String msg = "MD5 algorithm not available.  Fatal (should be in the JDK).";
			LOGGER.error(msg, e);
			throw new IllegalStateException(msg, e);
		}
		// Hashes the map's toString, for example "{username=u1, client_id=c1, scope=read,
		// merchant=m1, pin=null}"; a null PIN still appears as "pin=null".
		byte[] bytes = digest.digest(values.toString().getBytes(Charset.forName("UTF-8")));
		// Signum 1 keeps the number positive, and %032x pads with zeros so every key is 32 hex
		// digits, the 16 MD5 bytes.
		return String.format("%032x", new BigInteger(1, bytes));
	}

	/**
	 * Adds the merchant, the PIN and the second user's username of a Zalvotor
	 * authentication to the given values
	 */
	public void extractKey(Authentication authentication, Map<String, String> values) {
		// A null map is rejected; a non-Zalvotor authentication leaves the map untouched.
		if (values == null) {
			throw new IllegalArgumentException("Values object cannot be null");
		}
		if (supports(authentication)) {
			ZalvotorAuthentication zalvotorAuthentication = (ZalvotorAuthentication) authentication;
			values.put(ZalvotorAuthentication.MERCHANT, zalvotorAuthentication.getMerchantId());
			values.put(ZalvotorAuthentication.PIN, zalvotorAuthentication.getPin());
			// Added only when a second user exists, so single-user keys lack this entry.
			if (zalvotorAuthentication.getSecondUser() != null) {
				values.put(ZalvotorAuthentication.SECOND_USERNAME, zalvotorAuthentication.getSecondUser().getUsername());
			}
		}
	}
}
