package com.amazon.geo.platform.server;

import com.amazon.geo.keys.MapsKeyManagementException;

/**
 * An exception indicating a network issue
 */
public class MapsKeyManagementNetworkException extends MapsKeyManagementException {

    private static final long serialVersionUID = 343434;

    /**
     * Creates a new exception with a message & a Throwable
     */
    public MapsKeyManagementNetworkException(final String _message, final Throwable _throwable) {
        // Wraps transport failures such as timeouts, missing credentials or I/O errors. The
        // thrower sets the error TTL separately.
        super(_message, _throwable);
    }

    /**
     * Creates a new exception from an existing throwable
     */
    public MapsKeyManagementNetworkException(final Throwable _throwable) {
        super(_throwable);
    }

}
