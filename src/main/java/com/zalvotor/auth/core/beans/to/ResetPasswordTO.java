/*
 * Transfer object of one password reset token: its id, creation and update times, completion flag,
 * validity, token value and the user it belongs to. The timestamps and the token value have
 * setters only, so through this class readers see only the id, completion flag, validity and user.
 */
package com.zalvotor.auth.core.beans.to;

/**
 * A password reset token of a user.
 */
public class ResetPasswordTO {

  private String id;

  private long createdOn;

  private long updatedOn;

  /**
   * Defaults to false until set; ProfileDao.updatePasswordResetTokenAsComplete is the operation
   * that marks a token done.
   */
  private boolean complete;

  private int expiresIn;

  private String token;

  private String userId;

  private String userName;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setCreatedOn(long createdOn) {
    this.createdOn = createdOn;
  }

  public void setUpdatedOn(long updatedOn) {
    this.updatedOn = updatedOn;
  }

  public boolean isComplete() {
    return complete;
  }

  public void setComplete(boolean complete) {
    this.complete = complete;
  }

  public int getExpiresIn() {
    return expiresIn;
  }

  public void setExpiresIn(int expiresIn) {
    this.expiresIn = expiresIn;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }
}
