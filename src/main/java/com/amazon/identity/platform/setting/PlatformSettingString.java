/*
 * Offers string settings through one abstract type with two interchangeable variants. getInstance
 * picks the SettingString-backed variant when its class check passes and otherwise returns a
 * fallback that echoes the given key and default. All reads go through getKey and getValue, and no
 * variant can be swapped after creation.
 */
package com.amazon.identity.platform.setting;

import com.amazon.dcp.settings.SettingString;
import com.amazon.identity.platform.util.PlatformUtils;

public abstract class PlatformSettingString {
    public abstract String getKey();
    public abstract String getValue();

    public static PlatformSettingString getInstance(final String key, final String defaultValue) {
        // The class name is checked as a string, and only a true result leads to constructing
        // SettingString.
        if (PlatformUtils.isClassAvailable("com.amazon.dcp.settings.SettingString")) {
            return new DCPSettingString(key, defaultValue);
        }

        return new FakeSettingString(key, defaultValue);
    }

    public static final class FakeSettingString extends PlatformSettingString {
        private final String mKey;
        private final String mValue;

        private FakeSettingString(final String key, final String defaultValue) {
            mKey = key;
            // A null defaultValue is kept as is, so in this variant getValue then returns null.
            mValue = defaultValue;
        }

        @Override
        public String getKey() {
            return mKey;
        }

        @Override
        public String getValue() {
            return mValue;
        }
    }

    public static final class DCPSettingString extends PlatformSettingString {
        private final SettingString mSettingString;

        private DCPSettingString(final String key, final String defaultValue) {
            // The wrapper is created once here, and both getters forward to it for the life of
            // this object.
            mSettingString = new SettingString(key, defaultValue);
        }

        @Override
        public String getKey() {
            return mSettingString.getKey();
        }

        @Override
        public String getValue() {
            return mSettingString.getValue();
        }
    }
}
