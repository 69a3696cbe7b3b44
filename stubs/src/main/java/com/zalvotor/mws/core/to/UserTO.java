/*
 * Stand-in for the MWS core user transfer object (not available here):
 * only the members auth-core calls.
 */
package com.zalvotor.mws.core.to;

public class UserTO {

    private String userId;
    private String username;
    private boolean active;
    private int pwRetryCount;
    private String encryptedPassword;
    private long lastLoginDate;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getPwRetryCount() {
        return pwRetryCount;
    }

    public void setPwRetryCount(int pwRetryCount) {
        this.pwRetryCount = pwRetryCount;
    }

    public String getEncryptedPassword() {
        return encryptedPassword;
    }

    public void setEncryptedPassword(String encryptedPassword) {
        this.encryptedPassword = encryptedPassword;
    }

    public long getLastLoginDate() {
        return lastLoginDate;
    }

    public void setLastLoginDate(long lastLoginDate) {
        this.lastLoginDate = lastLoginDate;
    }
}
