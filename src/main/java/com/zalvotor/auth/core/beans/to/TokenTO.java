package com.zalvotor.auth.core.beans.to;

/**
 * An access token of a user, as listed to that user.
 */
public class TokenTO {

  private String id;

  private String clientName;

  private String scope;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getClientName() {
    return clientName;
  }

  public void setClientName(String clientName) {
    this.clientName = clientName;
  }

  public String getScope() {
    return scope;
  }

  public void setScope(String scope) {
    this.scope = scope;
  }
}
