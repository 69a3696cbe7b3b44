package com.zalvotor.auth.core.beans;

import java.util.List;
import java.util.Map;

import org.keycloak.representations.idm.UserRepresentation;

/**
 * An IDM user with the profiles the profile service holds for it.
 */
public class CustomUserRepresentation extends UserRepresentation {

  private List<Map<String, Object>> profiles;

  public List<Map<String, Object>> getProfiles() {
    return profiles;
  }

  public void setProfiles(List<Map<String, Object>> profiles) {
    this.profiles = profiles;
  }
}
