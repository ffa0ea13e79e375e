/*
 * Stand-in for the device settings service (com.amazon.dcp.settings): a boolean setting. Its value
 * is the system property named by its key when that is "true" or "false" (any case); otherwise
 * the caller's default (see SettingString).
 */
package com.amazon.dcp.settings;

public class SettingBoolean {
    private final String mKey;
    private final boolean mDefaultValue;

    public SettingBoolean(final String key, final boolean defaultValue) {
        mKey = key;
        mDefaultValue = defaultValue;
    }

    public String getKey() {
        return mKey;
    }

    public boolean getValue() {
        final String value = System.getProperty(mKey);
        if (value == null) {
            return mDefaultValue;
        }
        final String trimmed = value.trim();
        if ("true".equalsIgnoreCase(trimmed)) {
            return true;
        }
        if ("false".equalsIgnoreCase(trimmed)) {
            return false;
        }
        return mDefaultValue;
    }
}
