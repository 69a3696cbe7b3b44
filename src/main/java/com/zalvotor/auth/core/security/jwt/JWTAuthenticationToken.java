/*
 * Wraps a raw JSON Web Token string as an authentication and exposes the user stored under the
 * "currentUser" entry of the inherited detail store. Username, pin and merchant id reads go to
 * that user and return null when it is absent. The matching setters throw code 40020 instead, so a
 * user must be attached before they are called. The token starts out unauthenticated.
 */
package com.zalvotor.auth.core.security.jwt;

import com.zalvotor.auth.core.security.ZalvotorAbstractToken;
import com.zalvotor.auth.core.security.ZalvotorAuthenticationException;
import com.zalvotor.beans.user.User;

import java.util.Map;

public class JWTAuthenticationToken extends ZalvotorAbstractToken {

	private String jsonWebToken;
	private String idmUserId;
		
	public JWTAuthenticationToken(String jsonWebToken) {
		this.jsonWebToken = jsonWebToken;
		setAuthenticated(false);			
	}
	
	/**
	 * A null map is ignored; keys already present are overwritten by those in m.
	 */
	public void addAllToMoreDetails(Map<? extends String, ?> m) {
		if (m != null)
			getMoreDetails().putAll(m);
	}
	
	/**
	 * Stores one entry in the same map that getDetails returns, replacing any earlier value under
	 * that key.
	 */
	public void addMoreDetails(String idmUserIdKeyword, String userIdmJson) {
		getMoreDetails().put(idmUserIdKeyword, userIdmJson);
	}
		
	@Override
	public Object getCredentials() {
		return jsonWebToken;
	}

	@Override
	public Object getDetails() {
		return getMoreDetails();
	}

	@Override
	public Object getPrincipal() {
		// the user identity previously attached to this jwt, or null if none
		return get("currentUser");
	}

	/**
	 * Returns the same field as getIdmUserId, which only setIdmUserId assigns.
	 */
	public String getId() {
			return idmUserId;
	}

	public String getUsername() {
		if (getCurrentUser() != null)
			return getCurrentUser().getUsername();
		else
			return null;
	}

	public void setUsername(String username) {
		if (getCurrentUser() != null)
			getCurrentUser().setUsername(username);
		else
            throw new ZalvotorAuthenticationException("40020", "User not found in context");
	}

	public String getPassword() {
		return null;
	}

	public String getPin() {
		if ( getCurrentUser() != null)
			return getCurrentUser().getPin();
		else
			return null;
	}

	public void setPin(String pin) {
		if (getCurrentUser() != null)
			getCurrentUser().setPin(pin);
        else
            throw new ZalvotorAuthenticationException("40020", "User not found in context");
	}

	/**
	 * The cast throws ClassCastException if the "currentUser" entry holds something other than a
	 * User.
	 */
	public User getCurrentUser() {
		return (User) get("currentUser");
	}

	public User getSecondUser() {
		return null;
	}

	public String getMerchantId() {
		if (getCurrentUser() != null)
			return getCurrentUser().getMerchantId();
		else
			return null;
	}

	public void setMerchantId(String merchantId) {
		if (getCurrentUser() != null)
			getCurrentUser().setMerchantId(merchantId);
        else
            throw new ZalvotorAuthenticationException("40020", "User not found in context");
	}

	public String generateSignedPassword() {		
		return null;
	}
	
	@Override
	public String getName() {
		return null;
	}

	public String getJsonWebToken() {
		return this.jsonWebToken;
	}

	public void setJsonWebToken(String jsonWebToken) {
		this.jsonWebToken = jsonWebToken;
	}
	
	public String getIdmUserId() {
		return idmUserId;
	}
	
	public void setIdmUserId(String idmUserId) {
		this.idmUserId = idmUserId;
	}

}
