/*
 * Stand-in for the Zalvotor REST client's response (not available here):
 * the status code and the body of an HTTP answer.
 */
package com.zalvotor.rest.client.transport.to;

public class RestResponse {

    private int responseCode;
    private String response;

    public RestResponse(int responseCode, String response) {
        this.responseCode = responseCode;
        this.response = response;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponse() {
        return response;
    }
}
