/*
 * No-resource variant of the key-management exception; it adds no fields and relies on the
 * inherited errorTTLSeconds value.
 */
package com.amazon.geo.keys;

public class MapsKeyManagementNoResourceException extends MapsKeyManagementException {

    private static final long serialVersionUID = -1L;
    public MapsKeyManagementNoResourceException() {
        super();
    }
    /**
     * The message stays null because only the no-argument base constructor runs before initCause
     * records the cause.
     */
    public MapsKeyManagementNoResourceException(Throwable ex) {
        initCause(ex);
    }

    public MapsKeyManagementNoResourceException(String msg) {
        super(msg);
    }

    public MapsKeyManagementNoResourceException(String msg, Throwable ex) {
        super(msg);
        initCause(ex);
    }
}
