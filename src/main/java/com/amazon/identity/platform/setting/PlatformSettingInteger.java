/*
 * Wraps an int setting behind one abstract type. getInstance builds either a SettingInteger-backed
 * instance or a fallback that only remembers its constructor arguments. Callers read the key and
 * value through the abstract methods and cannot tell which variant they hold.
 */
package com.amazon.identity.platform.setting;

import com.amazon.dcp.settings.SettingInteger;
import com.amazon.identity.platform.util.PlatformUtils;

public abstract class PlatformSettingInteger {
    public abstract String getKey();
    public abstract int getValue();

    public static PlatformSettingInteger getInstance(final String key, final int defaultValue) {
        // The test uses the class name as a plain string, so it can be made without touching
        // SettingInteger itself; the wrapper is built only when the test passes.
        if (PlatformUtils.isClassAvailable("com.amazon.dcp.settings.SettingInteger")) {
            return new DCPSettingInteger(key, defaultValue);
        }

        return new FakeSettingInteger(key, defaultValue);
    }

    public static final class FakeSettingInteger extends PlatformSettingInteger {
        private final String mKey;
        private final int mValue;

        private FakeSettingInteger(final String key, final int defaultValue) {
            mKey = key;
            // Stored once and never changed, so every getValue call returns the original default,
            // for example 30 if getInstance was called with 30.
            mValue = defaultValue;
        }

        @Override
        public String getKey() {
            return mKey;
        }

        @Override
        public int getValue() {
            return mValue;
        }
    }

    public static final class DCPSettingInteger extends PlatformSettingInteger {
        private final SettingInteger mSettingInteger;

        private DCPSettingInteger(final String key, final int defaultValue) {
            // Every getKey and getValue call goes to this one SettingInteger, created here from
            // the same key and default.
            mSettingInteger = new SettingInteger(key, defaultValue);
        }

        @Override
        public String getKey() {
            return mSettingInteger.getKey();
        }

        @Override
        public int getValue() {
            return mSettingInteger.getValue();
        }
    }
}
