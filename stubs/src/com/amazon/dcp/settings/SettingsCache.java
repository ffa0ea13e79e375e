/*
 * Stand-in for the device settings service (com.amazon.dcp.settings): the process-wide settings
 * cache. The real service pushes updates to it; here nothing is cached (settings read system
 * properties directly, see SettingString) and a run fires the update itself with
 * SettingsCache.getInstance().notifyCacheUpdated(), which calls onCacheUpdated() on every
 * registered listener.
 */
package com.amazon.dcp.settings;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SettingsCache {

    /** Told when the cache has been updated. */
    public interface IListener {
        void onCacheUpdated();
    }

    private static final SettingsCache INSTANCE = new SettingsCache();

    private final List<IListener> mListeners = new CopyOnWriteArrayList<IListener>();

    private SettingsCache() {
    }

    /** Kept for callers; the stand-in needs no context. */
    public static void setContext(final Context context) {
    }

    public static SettingsCache getInstance() {
        return INSTANCE;
    }

    public void addListener(final IListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(final IListener listener) {
        mListeners.remove(listener);
    }

    /** For a run: stands for the settings service pushing an update; tells every listener. */
    public void notifyCacheUpdated() {
        for (final IListener listener : mListeners) {
            listener.onCacheUpdated();
        }
    }
}
