/*
 * Provides long-valued settings through a common abstract type. getInstance decides per call
 * whether SettingLong can be used: if so, reads go to a SettingLong made from the key and default.
 * Otherwise a fallback returns the default unchanged. Private constructors keep getInstance as the
 * single creation path.
 */
package com.amazon.identity.platform.setting;

import com.amazon.dcp.settings.SettingLong;
import com.amazon.identity.platform.util.PlatformUtils;

public abstract class PlatformSettingLong {
    public abstract String getKey();
    public abstract long getValue();

    public static PlatformSettingLong getInstance(final String key, final long defaultValue) {
        // The check runs on a class-name string before SettingLong is constructed; a false result
        // leads to the fallback.
        if (PlatformUtils.isClassAvailable("com.amazon.dcp.settings.SettingLong")) {
            return new DCPSettingLong(key, defaultValue);
        }

        return new FakeSettingLong(key, defaultValue);
    }

    public static final class FakeSettingLong extends PlatformSettingLong {
        private final String mKey;
        private final long mValue;

        private FakeSettingLong(final String key, final long defaultValue) {
            mKey = key;
            // No lookup by key happens in this variant; the value is fixed at construction.
            mValue = defaultValue;
        }

        @Override
        public String getKey() {
            return mKey;
        }

        @Override
        public long getValue() {
            return mValue;
        }
    }

    public static final class DCPSettingLong extends PlatformSettingLong {
        private final SettingLong mSettingLong;

        private DCPSettingLong(final String key, final long defaultValue) {
            // Both getters forward to this wrapped object, so what they return depends on
            // SettingLong, not on this class.
            mSettingLong = new SettingLong(key, defaultValue);
        }

        @Override
        public String getKey() {
            return mSettingLong.getKey();
        }

        @Override
        public long getValue() {
            return mSettingLong.getValue();
        }
    }
}
