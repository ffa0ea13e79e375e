/*
 * Stand-in for the device settings service (com.amazon.dcp.settings): a long setting. Its value is
 * the system property named by its key, parsed as a long; when unset or not a number, the
 * caller's default (see SettingString).
 */
package com.amazon.dcp.settings;

public class SettingLong {
    private final String mKey;
    private final long mDefaultValue;

    public SettingLong(final String key, final long defaultValue) {
        mKey = key;
        mDefaultValue = defaultValue;
    }

    public String getKey() {
        return mKey;
    }

    public long getValue() {
        final String value = System.getProperty(mKey);
        if (value == null) {
            return mDefaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (final NumberFormatException e) {
            return mDefaultValue;
        }
    }
}
