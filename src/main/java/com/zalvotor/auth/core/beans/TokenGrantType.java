/*
 * Lists the grant types known here, each paired with the exact wire string that value() returns
 * for it.
 */
package com.zalvotor.auth.core.beans;

public enum TokenGrantType {

  AUTHORIZATION_CODE("authorization_code"),
  REFRESH_TOKEN("refresh_token"),
  PASSWORD("password"),
  CLIENT_CREDENTIALS("client_credentials"),
  IMPLICIT("implicit"),
  MWS("mws"),
  MWS_BASIC("mws-basic"),
  PIN("pin"),
  PASSCODE("passcode"),
  POSADMIN("posadmin"),
  BASIC("basic"),
  /**
   * Unlike the other constants, this value is a full URN rather than a short word.
   */
  JWT("urn:ietf:params:oauth:grant-type:jwt-bearer"),
  SSO_TOKEN("sso_token")
  ;

  private String value;

  private TokenGrantType(String value) {
    this.value = value;
  }

  public String value() {
    return value;
  }
}
