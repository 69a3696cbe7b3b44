/*
 * Holds one user session with its state, expiration and user, for JAXB XML mapping and Jackson 1.x
 * JSON mapping. In JSON, null fields are left out of output and unknown properties are ignored on
 * read.
 */
package com.zalvotor.auth.core.beans.idm;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * With field access, JAXB reads and writes the fields directly instead of using the getters. The
 * empty propOrder puts no order on the elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IdmUserSession", propOrder = {
})
@XmlRootElement
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class IdmUserSession implements Serializable {

  // In JSON this field appears as session-state, not under its Java name.
  @JsonProperty("session-state")
  private String sessionState;

  // This is a boxed Integer, so it can stay null. A null value is then left out of JSON output.
  @JsonProperty("expiration")
  private Integer expiration;

  @JsonProperty("user")
  private IdmUser user;

  public Integer getExpiration() {
    return expiration;
  }

  public void setExpiration(Integer expiration) {
    this.expiration = expiration;
  }

  public IdmUser getUser() {
    return user;
  }

  public void setUser(IdmUser user) {
    this.user = user;
  }

  public String getSessionState() {
    return sessionState;
  }

  public void setSessionState(String sessionState) {
    this.sessionState = sessionState;
  }
}
