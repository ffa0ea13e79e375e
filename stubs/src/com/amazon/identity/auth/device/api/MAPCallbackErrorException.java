/*
 * Stand-in for the sign-in SDK: the error a MAPFuture's get() throws when the SDK call
 * failed (in the stand-in: an attribute asked for an account that is not the registered one).
 */
package com.amazon.identity.auth.device.api;

public class MAPCallbackErrorException extends Exception {
    private static final long serialVersionUID = 1L;

    public MAPCallbackErrorException(final String message) {
        super(message);
    }
}
