/*
 * Stand-in for the MWS core authentication result (not available here).
 */
package com.zalvotor.mws.core.to;

public class AuthResultTO {

    private boolean authenticated;
    private String additionalInfo;

    public AuthResultTO(boolean authenticated, String additionalInfo) {
        this.authenticated = authenticated;
        this.additionalInfo = additionalInfo;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }
}
