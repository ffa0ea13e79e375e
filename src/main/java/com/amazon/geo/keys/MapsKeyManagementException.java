/*
 * Unchecked base exception for key-management failures. It carries an errorTTLSeconds value that
 * is 0 until setErrorTTLSeconds is called, and its subclasses inherit that value.
 */
package com.amazon.geo.keys;

public class MapsKeyManagementException extends RuntimeException {

    private static final long serialVersionUID = -1L;
    private long errorTTLSeconds;

    public MapsKeyManagementException() {
        super();
    }

    /**
     * Unlike RuntimeException(Throwable), this leaves the message null instead of deriving it from
     * the cause.
     */
    public MapsKeyManagementException(Throwable ex) {
        initCause(ex);
    }

    public MapsKeyManagementException(String msg) {
        super(msg);
    }


    public MapsKeyManagementException(String msg, Throwable ex) {
        super(msg);
        initCause(ex);
    }


    public long getErrorTTLSeconds() {
        return errorTTLSeconds;
    }


    public void setErrorTTLSeconds(long errorTTLSeconds) {
        this.errorTTLSeconds = errorTTLSeconds;
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }
}
