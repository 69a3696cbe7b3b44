/*
 * Carries the parsed request message, the AuthInfo from the request and the time zone from the
 * header to ZalvotorMWSAuthenticationProvider, and receives back the user id, the encrypted
 * password and the "currentUser" entry. Username, principal, merchant id and name are all read
 * from that entry, so they stay null until the provider has run. Credential and password access
 * and pin updates throw instead of returning or changing data.
 */
package com.zalvotor.auth.core.security.mws;

import com.zalvotor.auth.core.security.ZalvotorAbstractToken;
import com.zalvotor.beans.user.User;
import com.zalvotor.mws.core.to.AuthInfo;
import com.zalvotor.mws.core.to.MessageTO;

/**
 * This class abstracts the
 * {@link org.springframework.security.core.Authentication} for MWS
 * services. It abstracts the user details from the subsequent validation.
 * This object is also responsible to provide user`s signature or secret
 * key for calculating and evaluating the signature streams.
 */
public class ZalvotorMwsAuthenticationToken extends ZalvotorAbstractToken {

    private MessageTO message;
    private String id;
    private String mwsPassword;
    private AuthInfo authInfo;
    private String timeZoneInHeader;

    public ZalvotorMwsAuthenticationToken(
            MessageTO message,
            AuthInfo authInfo,
            String timeZoneInHeader) {
        this.message = message;
        this.authInfo = authInfo;
        this.timeZoneInHeader = timeZoneInHeader;
    }

    @Override
    public Object getCredentials() {
        // Throws on every call, unlike the light token, which returns its plain password here.
        throw new IllegalStateException("Method not implemented");
    }

    @Override
    public Object getDetails() {
        return message;
    }

    @Override
    public Object getPrincipal() {
        // The principal is the User stored by the provider rather than a username string, and is
        // null before authentication.
        return get("currentUser");
    }

    @Override
    public String getPin() {
        // The pin is read from the message on each call, so it is whatever the request carried;
        // setPin below refuses changes.
        return this.message.getPinNumber();
    }

    @Override
    public void setPin(String pin) {
        throw new IllegalStateException("Pin can not be updated");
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
        return get("currentUser") != null ? ((User) get("currentUser")).getUsername() : null;
    }

    @Override
    public String getPassword() {
        throw new UnsupportedOperationException("Doesn't support providing password");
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
        return get("currentUser") != null ? ((User) get("currentUser")).getMerchantId() : null;
    }

    public AuthInfo getAuthInfo() {
        return authInfo;
    }

    public String getTimeZoneInHeader() {
        return timeZoneInHeader;
    }

    @Override
    public String generateSignedPassword() {
        // Returns the encrypted password the provider stored through setMwsPassword, or null
        // before authentication; nothing is signed here.
        return mwsPassword;
    }

    @Override
    public String toString() {
        // The message is printed through its own toString, and authorities appear as a count, or
        // null when unset.
        return "ZalvotorMwsAuthenticationToken{" +
                "message=" + message +
                ", moreDetails=" + getMoreDetails() +
                ", authorities=" +
                (getAuthorities() == null ? null : getAuthorities().size()) +
                ", authenticated=" + isAuthenticated() +
                ", deviceId='" + getDeviceId() + '\'' +
                '}';
    }

    @Override
    public String getName() {
        return getUsername();
    }

    public String getMwsPassword() {
        return mwsPassword;
    }

    public void setMwsPassword(String mwsPassword) {
        this.mwsPassword = mwsPassword;
    }
}
