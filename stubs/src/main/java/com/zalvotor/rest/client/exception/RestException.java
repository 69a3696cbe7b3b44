/*
 * Stand-in for the Zalvotor REST client's checked exception (not available here).
 */
package com.zalvotor.rest.client.exception;

public class RestException extends Exception {

    private static final long serialVersionUID = 1L;

    public RestException(String message, Throwable cause) {
        super(message, cause);
    }
}
