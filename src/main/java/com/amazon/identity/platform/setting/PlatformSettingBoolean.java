/*
 * Gives callers a boolean setting through one abstract type, choosing at creation between a
 * wrapper over SettingBoolean and a fallback that holds a fixed value. Both subclasses have
 * private constructors, so getInstance is the only way to get an instance. Each instance keeps the
 * variant it was created with.
 */
package com.amazon.identity.platform.setting;

import com.amazon.dcp.settings.SettingBoolean;
import com.amazon.identity.platform.util.PlatformUtils;

public abstract class PlatformSettingBoolean {
    public abstract String getKey();
    public abstract boolean getValue();

    public static PlatformSettingBoolean getInstance(final String key, final boolean defaultValue) {
        // The class is named by a string, so this check runs before any SettingBoolean is
        // constructed; when it reports false, the fallback below is used.
        if (PlatformUtils.isClassAvailable("com.amazon.dcp.settings.SettingBoolean")) {
            return new DCPSettingBoolean(key, defaultValue);
        }

        return new FakeSettingBoolean(key, defaultValue);
    }

    public static final class FakeSettingBoolean extends PlatformSettingBoolean {
        private final String mKey;
        private final boolean mValue;

        private FakeSettingBoolean(final String key, final boolean defaultValue) {
            mKey = key;
            // The default becomes the permanent value: getValue returns exactly what was passed
            // here, and the key is never used to look anything up.
            mValue = defaultValue;
        }

        @Override
        public String getKey() {
            return mKey;
        }

        @Override
        public boolean getValue() {
            return mValue;
        }
    }

    public static final class DCPSettingBoolean extends PlatformSettingBoolean {
        private final SettingBoolean mSettingBoolean;

        private DCPSettingBoolean(final String key, final boolean defaultValue) {
            mSettingBoolean = new SettingBoolean(key, defaultValue);
        }

        @Override
        public String getKey() {
            return mSettingBoolean.getKey();
        }

        @Override
        public boolean getValue() {
            return mSettingBoolean.getValue();
        }
    }
}
