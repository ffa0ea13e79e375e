/*
 * Stand-in for the sign-in SDK: SDK start-up. The stand-in has nothing to set up; it only
 * remembers the context it was last initialized with, for a run to see (initializedContext). The
 * account starts unregistered (see MAPAccountManager).
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;

public final class MAPInit {
    private static volatile Context sInitialized;

    private final Context mContext;

    private MAPInit(final Context context) {
        mContext = context;
    }

    public static MAPInit getInstance(final Context context) {
        return new MAPInit(context);
    }

    public void initialize() {
        sInitialized = mContext;
    }

    /** For a run: the context the SDK was last initialized with, or null. */
    public static Context initializedContext() {
        return sInitialized;
    }
}
