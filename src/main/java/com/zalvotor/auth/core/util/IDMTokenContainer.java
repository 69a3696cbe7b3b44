package com.zalvotor.auth.core.util;

/**
 * Holds the cached access token of the IDM admin client.
 */
public class IDMTokenContainer {

  private String accessToken;

  public String getAccessToken() {
    return accessToken;
  }

  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }
}
