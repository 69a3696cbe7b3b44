/*
 * Stand-in for the MWS core signed message (not available here): the merchant
 * pin, the timestamp, the signed content and the client's signature of them.
 */
package com.zalvotor.mws.core.to;

import java.io.Serializable;

public class MessageTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String pinNumber;
    private String timestamp;
    private String content;
    private String signature;

    public MessageTO(String pinNumber, String content, String signature) {
        this.pinNumber = pinNumber;
        this.content = content;
        this.signature = signature;
    }

    public String getPinNumber() {
        return pinNumber;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getContent() {
        return content;
    }

    public String getSignature() {
        return signature;
    }
}
