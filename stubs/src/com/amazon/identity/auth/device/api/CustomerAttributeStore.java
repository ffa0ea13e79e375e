/*
 * Stand-in for the sign-in SDK: the registered account's customer attributes, such as "COR"
 * (country of residence) and "PFM" (preferred marketplace). A run sets them with
 * CustomerAttributeStore.setAttribute("COR", "US") and setAttribute("PFM", "PFM-US")
 * (null removes one); they belong to whichever account MAPAccountManager has registered. Asking
 * for an account other than the registered one fails with MAPCallbackErrorException; an unset
 * attribute answers a Bundle without a value, so getValueOrAttributeDefault gives null.
 * The real SDK broadcasts "com.amazon.dcp.sso.broadcast.CORPFMHasChanged" when COR or PFM change;
 * here a run sends that broadcast itself after changing them.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.os.Bundle;

import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CustomerAttributeStore {

    /** Options of getAttribute; the stand-in has none to offer (callers pass an empty set). */
    public enum GetAttributeOptions {
    }

    private static final String KEY_VALUE = "value";
    private static final String KEY_ERROR_MESSAGE = "error_message";

    private static final CustomerAttributeStore INSTANCE = new CustomerAttributeStore();

    private static final Map<String, String> sAttributes = new ConcurrentHashMap<String, String>();

    private CustomerAttributeStore() {
    }

    public static CustomerAttributeStore getInstance(final Context context) {
        return INSTANCE;
    }

    /** For a run: sets (or, with null, removes) an attribute of the registered account. */
    public static void setAttribute(final String key, final String value) {
        if (value == null) {
            sAttributes.remove(key);
        } else {
            sAttributes.put(key, value);
        }
    }

    /** The attribute's current value, or null; for MAPInformationProvider. */
    static String peekAttribute(final String key) {
        return sAttributes.get(key);
    }

    public MAPFuture<Bundle> getAttribute(final String account, final String key, final Callback callback,
            final EnumSet<GetAttributeOptions> options) {
        final String registered = MAPAccountManager.getRegisteredAccount();
        if (account == null || !account.equals(registered)) {
            final String message = "Account " + account + " is not the registered account";
            if (callback != null) {
                final Bundle error = new Bundle();
                error.putString(KEY_ERROR_MESSAGE, message);
                callback.onError(error);
            }
            return new MAPFuture<Bundle>(null, new MAPCallbackErrorException(message));
        }
        final Bundle result = new Bundle();
        final String value = sAttributes.get(key);
        if (value != null) {
            result.putString(KEY_VALUE, value);
        }
        if (callback != null) {
            callback.onSuccess(result);
        }
        return new MAPFuture<Bundle>(result, null);
    }

    /** The value in a getAttribute result Bundle, or null when it has none. */
    public static String getValueOrAttributeDefault(final Bundle bundle) {
        return bundle == null ? null : bundle.getString(KEY_VALUE);
    }
}
