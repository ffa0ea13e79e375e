/*
 * Stand-in for the sign-in SDK: the result of an SDK call. The stand-in answers at once, so
 * a MAPFuture is already done: get() returns the result or throws the call's error.
 */
package com.amazon.identity.auth.device.api;

import java.util.concurrent.ExecutionException;

public final class MAPFuture<T> {
    private final T mResult;
    private final MAPCallbackErrorException mError;

    MAPFuture(final T result, final MAPCallbackErrorException error) {
        mResult = result;
        mError = error;
    }

    public T get() throws MAPCallbackErrorException, InterruptedException, ExecutionException {
        if (mError != null) {
            throw mError;
        }
        return mResult;
    }
}
