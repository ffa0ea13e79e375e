package com.amazon.geo.platform.restclient;

/**
 * Rest Client 403 Authorization Exception.
 */
public class RestClientForbiddenException extends RestClientException {

    /**
     * Default Serial Version UID
     */
    private static final long serialVersionUID = 23332L;

    /**
     * @param msg The reason of the exception.
     */
    public RestClientForbiddenException(final String msg) {
        // RestClient throws this for a 403 whose body matches the permission pattern. Catching
        // RestClientException also catches it.
        super(msg);
    }
}
