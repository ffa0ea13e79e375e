package com.amazon.geo.platform.server;

/**
 * An exception indicating that an amazon account needs to be registered for
 * this device
 */
public class MapsAmazonAccountNotRegistered extends
        RuntimeException {

    /**
     * Unchecked, so callers need not declare it. It is thrown before any request.
     */
    private static final long serialVersionUID = 12312L;

    /**
     * Creates a new exception with a message
     */
    public MapsAmazonAccountNotRegistered(final String _error) {
        super(_error);
    }
    
}
