package com.amazon.geo.platform.restclient;

/**
 * Rest Client IO Exception.
 */
public class RestClientException extends RuntimeException {

    /**
     * Default SerialVersionUID.
     */
    private static final long serialVersionUID = 23331L;

    /**
     * @param message Exception message
     * @param cause Throwable
     */
    public RestClientException(final String message, final Throwable cause) {
        // Wraps the timeout or I/O cause so callers can still reach it.
        super(message, cause);
    }

    /**
     * @param msg The reason of the exception
     */
    RestClientException(final String msg) {
        // Package-private, so only this package creates message-only instances.
        super(msg);
    }
}
