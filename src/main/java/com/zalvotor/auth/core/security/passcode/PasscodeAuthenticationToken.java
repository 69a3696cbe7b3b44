/*
 * An Authentication that carries a passcode and the merchant pin. The passcode is the credential,
 * and the pin is both the principal and the name. The merchant id comes from the
 * MerchantPasscodeTO set as details, so it is null until setDetails is called. The id, username,
 * password, second user and signed password are always null here.
 */
package com.zalvotor.auth.core.security.passcode;

import com.zalvotor.auth.core.beans.to.MerchantPasscodeTO;
import com.zalvotor.auth.core.security.ZalvotorAbstractToken;
import com.zalvotor.beans.user.User;

/**
 * {@link org.springframework.security.core.Authentication} of a merchant by a passcode and the merchant pin.
 */
public class PasscodeAuthenticationToken extends ZalvotorAbstractToken {

    private String passcode;
    private String pin;
    private MerchantPasscodeTO details;

    public PasscodeAuthenticationToken(String passcode, String pin) {
        this.passcode = passcode;
        this.pin = pin;
    }

    public String getPasscode() {
        return passcode;
    }

    @Override
    public Object getCredentials() {
        return passcode;
    }

    @Override
    public Object getDetails() {
        return details;
    }

    public void setDetails(MerchantPasscodeTO details) {
        this.details = details;
    }

    @Override
    public Object getPrincipal() {
        return pin;
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public String getUsername() {
        return null;
    }

    @Override
    public String getPassword() {
        return null;
    }

    @Override
    public String getPin() {
        return pin;
    }

    /**
     * Changes the principal and getName too, since all three return this field.
     */
    @Override
    public void setPin(String pin) {
        this.pin = pin;
    }

    @Override
    public User getCurrentUser() {
        // Reads the value stored under "currentUser" through the inherited get and casts it to
        // User.
        return (User) get("currentUser");
    }

    @Override
    public User getSecondUser() {
        return null;
    }

    @Override
    public String getMerchantId() {
        // Null when no details are set yet, rather than failing.
        return details != null ? details.getMerchantId() : null;
    }

    @Override
    public String generateSignedPassword() {
        return null;
    }

    @Override
    public String getName() {
        return pin;
    }
}
