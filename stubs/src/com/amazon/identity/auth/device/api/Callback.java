/*
 * Stand-in for the sign-in SDK: the optional callback of an SDK call, told the result
 * Bundle on success or an error Bundle on failure. Callers here pass null and use the MAPFuture.
 */
package com.amazon.identity.auth.device.api;

import android.os.Bundle;

public interface Callback {
    void onSuccess(Bundle result);

    void onError(Bundle error);
}
