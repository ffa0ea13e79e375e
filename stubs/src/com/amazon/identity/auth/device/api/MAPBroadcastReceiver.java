/*
 * Stand-in for the sign-in SDK: base class for receivers of the SDK's broadcasts. onReceive
 * hands every broadcast to backwardsCompatibleOnReceive.
 */
package com.amazon.identity.auth.device.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class MAPBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        backwardsCompatibleOnReceive(context, intent);
    }

    protected abstract void backwardsCompatibleOnReceive(Context context, Intent intent);
}
