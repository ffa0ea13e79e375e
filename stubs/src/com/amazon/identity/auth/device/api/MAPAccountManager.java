/*
 * Stand-in for the sign-in SDK: the device's account. The stand-in holds at most one
 * account, process-wide, and none by default. A run signs in with
 * MAPAccountManager.registerAccount("amzn1.account.X") and signs out with
 * MAPAccountManager.deregisterAccount(). The account's attributes (COR, PFM) are set on
 * CustomerAttributeStore.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;

public class MAPAccountManager {
    private static volatile String sAccount;

    public MAPAccountManager(final Context context) {
    }

    /** For a run: registers the device to this account (the account id, a "directed id"). */
    public static void registerAccount(final String accountId) {
        sAccount = accountId;
    }

    /** For a run: deregisters the device; afterwards there is no account. */
    public static void deregisterAccount() {
        sAccount = null;
    }

    /** The registered account's id, or null when the device is not registered. */
    public String getAccount() {
        return sAccount;
    }

    /** The same, for the stand-in's other classes, which have no MAPAccountManager at hand. */
    static String getRegisteredAccount() {
        return sAccount;
    }

    public boolean isDeviceRegistered() {
        return sAccount != null;
    }
}
