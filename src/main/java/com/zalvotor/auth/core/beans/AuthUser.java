/*
 * Adapts the Zalvotor User bean to Spring Security's UserDetails. Username and password go into
 * the inherited User fields, and the authorities and the four account flags are fixed at
 * construction. Other fields can be changed after construction and carry the email, the
 * AES-encrypted password and its salt, the role id and the employee pin.
 */
package com.zalvotor.auth.core.beans;

import com.zalvotor.beans.user.User;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * A Zalvotor user as Spring Security user details.
 */
public class AuthUser extends User implements UserDetails {

  private static final long serialVersionUID = 1L;

  /**
   * The constructor fills this with its own copy of the authorities passed in. A null argument
   * gives an empty list, so getAuthorities never returns null.
   */
  private final Collection<GrantedAuthority> authorities;
  private final boolean enabled;
  private final boolean accountNonExpired;
  private final boolean credentialsNonExpired;
  private final boolean accountNonLocked;
  private String email;
  private String aesPassword;
  private String aesSalt;
  private String roleId;
  private String employeePin;

  public AuthUser(String username, String password, Collection<? extends GrantedAuthority> authorities,
      boolean enabled, boolean accountNonExpired, boolean credentialsNonExpired, boolean accountNonLocked) {
    setUsername(username);
    setPassword(password);
    // Copying means later changes to the caller's collection do not reach this user.
    this.authorities = authorities == null ? new ArrayList<GrantedAuthority>()
        : new ArrayList<GrantedAuthority>(authorities);
    this.enabled = enabled;
    this.accountNonExpired = accountNonExpired;
    this.credentialsNonExpired = credentialsNonExpired;
    this.accountNonLocked = accountNonLocked;
  }

  @Override
  public Collection<? extends GrantedAuthority> getAuthorities() {
    return authorities;
  }

  @Override
  public boolean isAccountNonExpired() {
    return accountNonExpired;
  }

  @Override
  public boolean isAccountNonLocked() {
    return accountNonLocked;
  }

  @Override
  public boolean isCredentialsNonExpired() {
    return credentialsNonExpired;
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Alias of isEnabled: both return the enabled flag given to the constructor.
   */
  public boolean isActive() {
    return enabled;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getAesPassword() {
    return aesPassword;
  }

  public void setAesPassword(String aesPassword) {
    this.aesPassword = aesPassword;
  }

  public String getAesSalt() {
    return aesSalt;
  }

  public void setAesSalt(String aesSalt) {
    this.aesSalt = aesSalt;
  }

  public String getRoleId() {
    return roleId;
  }

  public void setRoleId(String roleId) {
    this.roleId = roleId;
  }

  public String getEmployeePin() {
    return employeePin;
  }

  public void setEmployeePin(String employeePin) {
    this.employeePin = employeePin;
  }

  /**
   * Only id, username and merchant id are printed; the password and the AES password and salt are
   * left out of the text.
   */
  @Override
  public String toString() {
    return "AuthUser{id=" + getId() + ", username=" + getUsername() + ", merchantId=" + getMerchantId() + "}";
  }
}
