/*
 * Holds the username, password and pin of one request, plus an optional second username and
 * password, for ZalvotorAuthenticationProvider to check. The provider fills in the id and adds
 * "currentUser" and "secondUser" entries, and the user-based getters read those entries, so they
 * return null until authentication has run. Credentials, principal and name come straight from the
 * raw fields.
 */
package com.zalvotor.auth.core.security.light;

import com.zalvotor.auth.core.security.ZalvotorAbstractToken;
import com.zalvotor.beans.user.User;
import com.zalvotor.rest.client.auth.SignatureUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represent the
 * {@link org.springframework.security.core.Authentication} for Zalvotor
 * services. This class stores the user details and other details needed along
 * with the authorisation request.
 */
public class ZalvotorAuthenticationToken extends ZalvotorAbstractToken {

    private static final Logger LOGGER = LoggerFactory.getLogger(
            ZalvotorAuthenticationToken.class);
    private String id;
    private String pin;
    private String username;
    private String password;
    private String secondUsername;
    private String secondPassword;

    public ZalvotorAuthenticationToken(
            String username,
            String password,
            String pin) {
        // Leaves both second-user fields null, which the provider reads as a single-user request.
        this.username = username;
        this.password = password;
        this.pin = pin;
    }

    public ZalvotorAuthenticationToken(
            String username,
            String password,
            String pin,
            String secondUsername,
            String secondPassword) {
        // Delegates the primary fields, so both constructors fill them the same way.
        this(username, password, pin);
        this.secondUsername = secondUsername;
        this.secondPassword = secondPassword;
    }

    @Override
    public Object getCredentials() {
        // Returns the password exactly as supplied, not a signed form.
        return this.password;
    }

    @Override
    public Object getDetails() {
        // Null until the provider stores the AuthUser under "currentUser".
        return get("currentUser");
    }

    @Override
    public Object getPrincipal() {
        return this.username;
    }

    @Override
    public User getCurrentUser() {
        return (User) get("currentUser");
    }

    @Override
    public User getSecondUser() {
        return (User) get("secondUser");
    }

    @Override
    public String getMerchantId() {
        // Null before authentication, since the merchant id comes only from the stored user.
        if (getCurrentUser() != null) {
            return getCurrentUser().getMerchantId();
        }
        return null;
    }

    @Override
    public String getPin() {
        return pin;
    }

    @Override
    public void setPin(String pin) {
        this.pin = pin;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public String getSecondUsername() {
        return secondUsername;
    }

    public void setSecondUsername(String secondUsername) {
        this.secondUsername = secondUsername;
    }

    public String getSecondPassword() {
        return secondPassword;
    }

    public void setSecondPassword(String secondPassword) {
        this.secondPassword = secondPassword;
    }

    @Override
    public String toString() {
        // Pin and passwords are printed as fixed masks when set and as null when absent, so their
        // values never reach the logs that print this token; authorities appear only as a count.
        return "ZalvotorAuthenticationToken{" +
                "pin='" + (pin == null ? null : "00000000") + '\'' +
                ", username='" + username + '\'' +
                ", password='" + (password == null ? null : "00000000") + '\'' +
                ", secondUsername='" + secondUsername + '\'' +
                ", secondPassword='" + (secondPassword == null ? null : "0000000") + '\'' +
                ", moreDetails=" + getMoreDetails() +
                ", authorities=" + (getAuthorities() == null ? 0 : getAuthorities().size()) +
                '}';
    }

    @Override
    public String getName() {
        return username;
    }

    @Override
    public String generateSignedPassword() {
        try {
            // Signs the password with the username; any failure is logged and rethrown unchecked
            // as IllegalStateException.
            return SignatureUtil.sign(password, username);
        } catch (Exception e) {
            String message = "An exception occurred while signing the username and password";
            LOGGER.error(message, e);
            throw new IllegalStateException(message, e);

        }
    }
}
