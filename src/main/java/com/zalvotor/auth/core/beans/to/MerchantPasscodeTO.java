/*
 * Transfer object of a merchant passcode: its id, active flag, expiry, usage count, pin, merchant
 * id and passcode value. Only active and merchantId have getters; the other fields can be set but
 * not read back through this class.
 */
package com.zalvotor.auth.core.beans.to;

import java.io.Serializable;

/**
 * A merchant passcode.
 */
public class MerchantPasscodeTO implements Serializable {

  private static final long serialVersionUID = 1L;

  private String id;

  private Boolean active;

  /**
   * Long and Boolean fields may be null, while numberOfUsage is a primitive int that defaults to
   * 0.
   */
  private Long expiresOn;

  private int numberOfUsage;

  private String pin;

  private String merchantId;

  private String passcode;

  public void setId(String id) {
    this.id = id;
  }

  public Boolean getActive() {
    return active;
  }

  public void setActive(Boolean active) {
    this.active = active;
  }

  public void setExpiresOn(Long expiresOn) {
    this.expiresOn = expiresOn;
  }

  public void setNumberOfUsage(int numberOfUsage) {
    this.numberOfUsage = numberOfUsage;
  }

  public void setPin(String pin) {
    this.pin = pin;
  }

  public String getMerchantId() {
    return merchantId;
  }

  public void setMerchantId(String merchantId) {
    this.merchantId = merchantId;
  }

  public void setPasscode(String passcode) {
    this.passcode = passcode;
  }
}
