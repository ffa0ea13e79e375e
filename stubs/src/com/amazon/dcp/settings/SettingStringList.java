/*
 * Stand-in for the device settings service (com.amazon.dcp.settings): a string-list setting. Its
 * value is the system property named by its key, split on commas with each item trimmed and empty
 * items dropped (so a property set to "" is the empty list), e.g. -DCORDisabledList=US,DE. When the
 * property is unset, the caller's default list (see SettingString).
 */
package com.amazon.dcp.settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SettingStringList {
    private final String mKey;
    private final List<String> mDefaultValue;

    public SettingStringList(final String key, final List<String> defaultValue) {
        mKey = key;
        mDefaultValue = defaultValue;
    }

    public String getKey() {
        return mKey;
    }

    public List<String> getValue() {
        final String value = System.getProperty(mKey);
        if (value == null) {
            return mDefaultValue;
        }
        final List<String> items = new ArrayList<String>();
        for (final String item : value.split(",")) {
            final String trimmed = item.trim();
            if (!trimmed.isEmpty()) {
                items.add(trimmed);
            }
        }
        return Collections.unmodifiableList(items);
    }
}
