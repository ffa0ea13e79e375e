/*
 * Stand-in for the device settings service (com.amazon.dcp.settings): the namespaces a setting
 * can live in (callers use only DeviceGlobal). The stand-in does not qualify keys by namespace: a
 * setting's system property is its bare key, see SettingString.
 */
package com.amazon.dcp.settings;

public enum SettingsNamespace {
    DeviceGlobal
}
