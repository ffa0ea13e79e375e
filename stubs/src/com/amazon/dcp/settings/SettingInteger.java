/*
 * Stand-in for the device settings service (com.amazon.dcp.settings): an int setting. Its value is
 * the system property named by its key, parsed as an int; when unset or not a number, the
 * caller's default (see SettingString).
 */
package com.amazon.dcp.settings;

public class SettingInteger {
    private final String mKey;
    private final int mDefaultValue;

    public SettingInteger(final String key, final int defaultValue) {
        mKey = key;
        mDefaultValue = defaultValue;
    }

    public String getKey() {
        return mKey;
    }

    public int getValue() {
        final String value = System.getProperty(mKey);
        if (value == null) {
            return mDefaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (final NumberFormatException e) {
            return mDefaultValue;
        }
    }
}
