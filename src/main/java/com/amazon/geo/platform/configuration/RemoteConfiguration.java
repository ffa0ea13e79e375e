/*
 * An IConfiguration whose values come from live settings for one realm. The constructor creates
 * four setting objects keyed "<realm>.<name>", and each getter reads the current value through
 * getValue, so results can change between calls without rebuilding the object.
 * ConfigurationConstants supplies both the keys and the fallbacks. For USAmazon, the endpoint is
 * read from "USAmazon.Endpoint" and falls back to the prod endpoint. ConfigurationManager builds
 * one instance per realm.
 */
package com.amazon.geo.platform.configuration;

import com.amazon.dcp.settings.SettingInteger;
import com.amazon.dcp.settings.SettingString;
import com.amazon.dcp.settings.SettingStringList;

import java.util.List;

/**
 * Contains the information about how to communicate with the service
 */
public class RemoteConfiguration implements IConfiguration {

    private final SettingString mServiceUrl;

    private final SettingInteger mServiceTimeoutInMs;

    /** Holds real time information about what pfms map to this realm */
    private final SettingStringList mPfmList;

    private final SettingInteger mDefaultErrorTTL;

    /**
     * The realm affects only the keys: the fallback endpoint, timeout and PFM list are the same
     * for every realm, because those ConfigurationConstants methods ignore their argument.
     */
    RemoteConfiguration(final ConfigurationKeys.Realm realm) {
        mServiceUrl = new SettingString(ConfigurationConstants.getEndpointKey(realm),
                ConfigurationConstants.getDefaultEndpoint(realm));
        mServiceTimeoutInMs = new SettingInteger(ConfigurationConstants.getTimeoutKey(realm),
                ConfigurationConstants.getDefaultTimeoutInMs(realm));
        mPfmList = new SettingStringList(ConfigurationConstants.getPfmListKey(realm),
                ConfigurationConstants.getDefaultPfmList(realm));
        mDefaultErrorTTL = new SettingInteger(ConfigurationConstants.getDefaultErrorTTLKey(realm),
                ConfigurationConstants.getDefaultErrorTTLInMs());
    }

    @Override
    public String getServiceUrl() {
        return mServiceUrl.getValue();
    }

    @Override
    public int getServiceTimeoutInMs() {
        return mServiceTimeoutInMs.getValue();
    }

    @Override
    public List<String> getPfmList() {
        // ConfigurationManager reads this when it rebuilds its PFM-to-realm map after each
        // settings cache update.
        return mPfmList.getValue();
    }

    @Override
    public int getDefaultErrorTTLInMs() {
        return mDefaultErrorTTL.getValue();
    }
}
