/*
 * Internal-failure variant of the key-management exception; it adds no state and inherits
 * errorTTLSeconds with its getter and setter.
 */
package com.amazon.geo.keys;

public class MapsKeyManagementInternalException extends MapsKeyManagementException {

    private static final long serialVersionUID = -1L;
    public MapsKeyManagementInternalException() {
        super();
    }
    /**
     * The implicit no-argument super call leaves the message null; initCause then attaches the
     * given throwable as the cause.
     */
    public MapsKeyManagementInternalException(Throwable ex) {
        initCause(ex);
    }

    public MapsKeyManagementInternalException(String msg) {
        super(msg);
    }

    public MapsKeyManagementInternalException(String msg, Throwable ex) {
        super(msg);
        initCause(ex);
    }
}
