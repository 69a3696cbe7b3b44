/*
 * Stand-in for the MWS core authentication result (not available here).
 */
package com.zalvotor.mws.core.to;

public class AuthResultTO {

    private String additionalInfo;

    public AuthResultTO(boolean authenticated, String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }
}
