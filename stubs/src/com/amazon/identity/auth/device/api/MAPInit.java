/*
 * Stand-in for the sign-in SDK: SDK start-up. The stand-in has nothing to set up, so
 * initialize() does nothing; the account starts unregistered (see MAPAccountManager).
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;

public final class MAPInit {
    private static final MAPInit INSTANCE = new MAPInit();

    private MAPInit() {
    }

    public static MAPInit getInstance(final Context context) {
        return INSTANCE;
    }

    public void initialize() {
    }
}
