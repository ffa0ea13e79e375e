/*
 * Forbidden variant of the key-management exception; it adds no state of its own and shares the
 * inherited errorTTLSeconds value and setter.
 */
package com.amazon.geo.keys;

public class MapsKeyManagementForbiddenException extends MapsKeyManagementException {

    private static final long serialVersionUID = -1L;

    public MapsKeyManagementForbiddenException() {
        super();
    }
    /**
     * The no-argument base constructor runs first, so the message stays null and only the cause is
     * recorded.
     */
    public MapsKeyManagementForbiddenException(Throwable ex) {
        initCause(ex);
    }

    public MapsKeyManagementForbiddenException(String msg) {
        super(msg);
    }

    public MapsKeyManagementForbiddenException(String msg, Throwable ex) {
        super(msg);
        initCause(ex);
    }
}
