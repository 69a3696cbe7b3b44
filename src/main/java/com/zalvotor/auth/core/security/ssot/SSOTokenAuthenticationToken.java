/*
 * Holds the outcome of an SSO token login. The token string passed to the constructor serves as
 * the credentials, while merchant, client, user id, user name, signed password, IDM user id and
 * pin are filled in later through setters. Principal and current user both come from the
 * "currentUser" entry read through the inherited get method. Details, password, second user,
 * access token and name always return null.
 */
package com.zalvotor.auth.core.security.ssot;

import com.zalvotor.auth.core.security.ZalvotorAbstractToken;
import com.zalvotor.beans.user.User;

public class SSOTokenAuthenticationToken extends ZalvotorAbstractToken {

	private String ssoToken;
	private String merchantId;
	private String clientId;
	private String userId;
	private String cincoUserName;
	private String signedPassword;
	private String idmUserId;
	private String pin;

	public SSOTokenAuthenticationToken(String ssoToken) {
		this.ssoToken = ssoToken;
	}

	@Override
	public Object getCredentials() {
		return ssoToken;
	}

	public Object getDetails() {
		return null;
	}

	@Override
	public Object getPrincipal() {
		// Returns the same entry as getCurrentUser, but without the cast to User.
		return this.get("currentUser");
	}

	@Override
	public String getId() {
		// getId and setId work on the userId field, which is separate from idmUserId.
		return userId;
	}
	
	public void setId(String userId) {
		this.userId = userId;
	}
	
	@Override
	public String getUsername() {
		// The user name is stored through setUserName, whose name differs from the field it sets.
		return cincoUserName;
	}

	@Override
	public String getPassword() {
		return null;
	}

	@Override
	public String getPin() {
		return pin;
	}
	
	/**
	 * @param pin the pin to set
	 */
	@Override
	public void setPin(String pin) {
		this.pin = pin;
	}
	
	@Override
	public User getCurrentUser() {
		return (User) this.get("currentUser");
	}

	@Override
	public User getSecondUser() {
		return null;
	}

	@Override
	public String getMerchantId() {
		return merchantId;
	}
	
	@Override
	public String generateSignedPassword() {
		// Nothing is generated here; it returns whatever setSignedPassword stored, or null.
		return signedPassword;
	}
	
	@Override
	public String getAccessToken() {
		return null;
	}
	
	/**
	 * The argument is discarded, so getAccessToken stays null after this call.
	 */
	@Override
	public void setAccessToken(String accessToken) {
	}
	
	@Override
	public String getClientId() {
		return clientId;
	}
	
	@Override
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * @see org.springframework.security.core.Authentication#getName()
	 */
	@Override
	public String getName() {
		return null;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}
	
	public void setUserName(String userName) {
		this.cincoUserName = userName;
	}
	
	public void setSignedPassword(String signedPassword) {
		this.signedPassword = signedPassword;
	}
	
	public String getIdmUserId() {
		return idmUserId;
	}
	
	public void setIdmUserId(String idmUserId) {
		this.idmUserId = idmUserId;
	}
	
	
}
