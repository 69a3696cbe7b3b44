/*
 * Stand-in for the MWS core authentication exception (not available here).
 */
package com.zalvotor.mws.core.exception;

public class UserAuthenticationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errorCode;
    private final String additionalInfo;

    public UserAuthenticationException(String errorCode, String message, String additionalInfo) {
        super(message);
        this.errorCode = errorCode;
        this.additionalInfo = additionalInfo;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }
}
