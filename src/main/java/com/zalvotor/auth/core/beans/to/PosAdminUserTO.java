package com.zalvotor.auth.core.beans.to;

import java.util.Set;

/**
 * A posadmin user with its hashed password, salt and the roles of its grids.
 */
public class PosAdminUserTO {

  private String password;

  private String salt;

  private Set<String> userRoles;

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getSalt() {
    return salt;
  }

  public void setSalt(String salt) {
    this.salt = salt;
  }

  public Set<String> getUserRoles() {
    return userRoles;
  }

  public void setUserRoles(Set<String> userRoles) {
    this.userRoles = userRoles;
  }
}
