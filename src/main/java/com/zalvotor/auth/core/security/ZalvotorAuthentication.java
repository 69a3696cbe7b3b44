/*
 * Defines the contract for Zalvotor authentications, adding user, merchant, PIN, client and
 * access-token accessors to Spring Security's Authentication, plus string constants used as keys.
 * ZalvotorKeyGenerator puts USERNAME, MERCHANT, PIN and SECOND_USERNAME into the map it hashes, so
 * changing those values changes the generated keys.
 */
package com.zalvotor.auth.core.security;

import com.zalvotor.beans.user.User;

import org.springframework.security.core.Authentication;

public interface ZalvotorAuthentication extends Authentication{
	public static final String MWS = "mws";
	public static final String PIN = "pin";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String SECOND_USERNAME = "secondUsername";
	public static final String SECOND_PASSWORD = "secondPassword";
	public static final String CURRENT_USER = "currentUser";
	public static final String SECOND_USER = "secondUser";
	public static final String MERCHANT = "merchant";
	public static final String PASSCODE = "passcode";
	public static final String DEVICE_ID = "deviceId";
	public static final String EMPLOYEE_PIN = "employeePin";
	public static final String SSO_TOKEN = "ssoToken";
	public static final String JSON_WEB_TOKEN = "jsonWebToken";
	
	
	public String getId();

	public String getUsername();

	public String getPassword();

	public String getPin();

	public void setPin(String pin);

	public User getCurrentUser();

	/**
	 * May be null; ZalvotorKeyGenerator adds a second username to the key only when one is
	 * present.
	 */
	public User getSecondUser();

	public String getMerchantId();

	public String generateSignedPassword();

	public String getAccessToken();

	public void setAccessToken(String accessToken);
	
	public String getClientId();
	
	public void setClientId(String clientId);

	
}
