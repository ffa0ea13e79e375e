/*
 * Stand-in for the device settings service (com.amazon.dcp.settings): a string setting.
 *
 * How every stand-in setting (SettingString, SettingInteger, SettingLong, SettingBoolean,
 * SettingStringList) gets its value: from the Java system property whose name is the setting's key
 * exactly as the caller passes it, e.g. -DUSAmazon.Endpoint=https://... or -Dir-master.domain=test.
 * The namespace is not part of the property name (the keys callers use do not clash across
 * namespaces). When the property is not set, or cannot be parsed for the setting's type, the
 * caller's default is used. The property is read on every getValue(), so a run can change it with
 * System.setProperty and then fire SettingsCache.getInstance().notifyCacheUpdated().
 */
package com.amazon.dcp.settings;

public class SettingString {
    private final String mKey;
    private final String mDefaultValue;

    public SettingString(final String key, final String defaultValue) {
        mKey = key;
        mDefaultValue = defaultValue;
    }

    /** The namespace does not change where the value comes from (see above). */
    public SettingString(final SettingsNamespace namespace, final String key, final String defaultValue) {
        this(key, defaultValue);
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return System.getProperty(mKey, mDefaultValue);
    }
}
