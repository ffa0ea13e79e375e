/*
 * When the app process starts, the base setup runs first, then MAP is initialized through its
 * singleton for this application.
 */
package com.amazon.platform;

import android.app.Application;

import com.amazon.identity.auth.device.api.MAPInit;

public class AmazonPlatformApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        MAPInit.getInstance(this).initialize();
    }
}
