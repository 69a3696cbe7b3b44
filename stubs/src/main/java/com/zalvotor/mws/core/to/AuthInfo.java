/*
 * Stand-in for the MWS core authentication header info (not available here):
 * the username and the timestamp a client sends.
 */
package com.zalvotor.mws.core.to;

import java.io.Serializable;

public class AuthInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String username;
    private String timestamp;

    public AuthInfo(String username, String timestamp) {
        this.username = username;
        this.timestamp = timestamp;
    }

    public String getUsername() {
        return username;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
