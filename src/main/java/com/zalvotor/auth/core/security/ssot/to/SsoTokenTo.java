/*
 * Transfer object of a stored SSO token with its user, client, session state, expiration and
 * creation time. Only userId, sessionState and expirationTime have getters; the other fields can
 * be set but not read back through this class.
 */
package com.zalvotor.auth.core.security.ssot.to;

/**
 * A stored SSO token.
 */
public class SsoTokenTo {

  private String id;

  private String userId;

  private String username;

  private String clientId;

  private String sessionState;

  /**
   * An Integer, so it may be null, while createdTime is a primitive long that defaults to 0.
   */
  private Integer expirationTime;

  private long createdTime;

  public void setId(String id) {
    this.id = id;
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getSessionState() {
    return sessionState;
  }

  public void setSessionState(String sessionState) {
    this.sessionState = sessionState;
  }

  public Integer getExpirationTime() {
    return expirationTime;
  }

  public void setExpirationTime(Integer expirationTime) {
    this.expirationTime = expirationTime;
  }

  public void setCreatedTime(long createdTime) {
    this.createdTime = createdTime;
  }
}
