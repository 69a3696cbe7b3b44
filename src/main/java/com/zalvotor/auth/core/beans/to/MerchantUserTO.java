/*
 * Extends the shared user transfer object with merchant user data: email, password, salt, PIN,
 * merchant ID, role, preferences and a preferences ID. user() turns it into a User bean, combining
 * the ID and username from the parent class with the merchant ID, role and preferences held here.
 */
package com.zalvotor.auth.core.beans.to;

import com.zalvotor.beans.user.Preferences;
import com.zalvotor.beans.user.User;
import com.zalvotor.mws.core.to.UserTO;

/**
 * User TO object.
 */
public class MerchantUserTO extends UserTO {

  private String email;

  private String password;

  private String merchantId;

  private RoleTO roleTO;

  private Preferences preferences;

  private String userPreferencesId;

  private String salt;

  private String pin;

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getMerchantId() {
    return merchantId;
  }

  public void setMerchantId(String merchantId) {
    this.merchantId = merchantId;
  }

  public RoleTO getRoleTO() {
    return roleTO;
  }

  public void setRoleTO(RoleTO roleTO) {
    this.roleTO = roleTO;
  }

  public Preferences getPreferences() {
    return preferences;
  }

  public void setPreferences(Preferences preferences) {
    this.preferences = preferences;
  }

  public String getUserPreferencesId() {
    return userPreferencesId;
  }

  public void setUserPreferencesId(String userPreferencesId) {
    this.userPreferencesId = userPreferencesId;
  }

  /**
   * Builds a new User on each call. Email, password, salt, PIN and userPreferencesId are not
   * copied into it. roleTO must be set first, because role() is called on it without a null check.
   */
  public User user() {
    User user = new User();
    user.setId(getUserId());
    user.setUsername(getUsername());
    user.setMerchantId(getMerchantId());
    user.setRole(getRoleTO().role());
    user.setPreferences(getPreferences());
    return user;
  }

  public String getSalt() {
    return salt;
  }

  /**
   * The value is stored as given under the field salt.
   */
  public void setSalt(String saltAes) {
    this.salt = saltAes;
  }

  public String getPin() {
    return pin;
  }

  public void setPin(String pin) {
    this.pin = pin;
  }
}
