package com.amazon.geo.platform.configuration;

import android.content.Context;

import com.amazon.dcp.settings.SettingsCache;
import com.amazon.geo.platform.APL;
import com.amazon.identity.auth.device.api.MAPAccountManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Manager class for configuration tuples, allows any client to retrieve the right configuration
 * based on the realm and agent.
 *
 * Usable by clients
 *
 */
public class ConfigurationManager implements SettingsCache.IListener {

    /** The Tag used for logging */
    private static final String TAG = "AmazonPlatform-Geo-ConfigurationManager";

    /** The Settings Cache used for the configuration */
    private final SettingsCache mSettingsCache;

    /** The Localizer that tracks our location */
    private final ILocalize mLocalizer;

    /** Holds real time information about what endpoint and pfm to use for each realm */
    private final Map<ConfigurationKeys.Realm, RemoteConfiguration> mRealmToRemoteConfigurationMapping;

    /** Holds real time information about whether to block a request based on cor/pfm */
    private final RemoteDisabledConfiguration mDisabledConfiguration;

    /** Holds information about the current cor/pfm -> realm mapping. */
    private final AtomicReference<Map<String, ConfigurationKeys.Realm>> mPFMToRealmMapping = new AtomicReference<Map<String, ConfigurationKeys.Realm>>();

    /**
     * Called after settings cache has been updated. This updates the pfm -> realm mapping
     */
    @Override
    public void onCacheUpdated() {
        APL.debug(TAG, "Settings cache onUpdate received!");
        // The realm PFM lists may have changed, so the lookup map is rebuilt.
        updatePFMToRealmMapping();
    }

    /**
     * Rebuilds the pfm -> realm mapping from the current pfm list of each realm
     */
    private void updatePFMToRealmMapping() {
        // Built in a fresh map and published with a single set(), so readers never see a partly
        // built mapping.
        final Map<String, ConfigurationKeys.Realm> pfmToRealmMapping = new HashMap<String, ConfigurationKeys.Realm>();
        for (final Map.Entry<ConfigurationKeys.Realm, RemoteConfiguration> configurationEntry : mRealmToRemoteConfigurationMapping
                .entrySet()) {
            final RemoteConfiguration configTuple = configurationEntry.getValue();
            final ConfigurationKeys.Realm realm = configurationEntry.getKey();

            for (final String pfm : configTuple.getPfmList()) {

                // If a PFM appears in several realms, the last realm iterated wins. HashMap order
                // is unspecified. With the default lists, every realm puts "*", leaving one entry.
                pfmToRealmMapping.put(pfm, realm);

            }
        }

        mPFMToRealmMapping.set(pfmToRealmMapping);
    }

    public ConfigurationManager(final SettingsCache cache, final ILocalize localizer) {
        mSettingsCache = cache;
        mLocalizer = localizer;

        mRealmToRemoteConfigurationMapping = new HashMap<ConfigurationKeys.Realm, RemoteConfiguration>();
        for (ConfigurationKeys.Realm realm : ConfigurationKeys.Realm.values()) {
            // Every Realm value gets an entry, so a lookup by any realm is never null.
            mRealmToRemoteConfigurationMapping.put(realm, new RemoteConfiguration(realm));
        }

        mDisabledConfiguration = new RemoteDisabledConfiguration();

        // Runs before the listener is added, so the mapping is non-null before any cache callback
        // or getConfigurationTuple call.
        updatePFMToRealmMapping();

        mSettingsCache.addListener(this);

        APL.debug(TAG, "Configuration Manager Created");
    }

    /**
     * Allows retrieval of the correct configuration for the PFM.
     *
     * @return a tuple containing the endpoint metadata, timeout and service pfm
     */
    public IConfiguration getConfigurationTuple() {
        // We refetch PFM in case it was updated and we weren't aware as yet
    	final Map<String, ConfigurationKeys.Realm> mappingCopy = mPFMToRealmMapping.get();
        final String pfm = mLocalizer.getCurrentPFM();

        final IConfiguration retval;

        ConfigurationKeys.Domain domain = mLocalizer.getCurrentDomain();
        switch (domain) {
        case test:
            APL.debug(TAG, "Using Test Configuration");
            retval = ConfigurationConstants.TEST_CONFIGURATION;
            break;
        case master:
            APL.debug(TAG, "Using Master Configuration");
            retval = ConfigurationConstants.PREPROD_CONFIGURATION;
            break;
        case prod:
    	    // A null PFM, which occurs before the localizer's first fetch, or an unlisted PFM
    	    // finds no realm.
    	    final ConfigurationKeys.Realm realmForPFM = mappingCopy.get(pfm);
    	    if (realmForPFM != null) {
        	    APL.debug(TAG, "Configuration requested", "realm", realmForPFM);
        	    retval = mRealmToRemoteConfigurationMapping.get(realmForPFM);
        	    break;
    	    }
        // Reached both for unmatched prod lookups, by fall-through from prod, and for any other
        // domain. Either way the default realm's configuration is used.
        default:
        	 APL.debug(TAG, "No PFM to Realm Mapping found. Will use Default Realm.", "defaultRealm", ConfigurationConstants.DEFAULT_REALM);
             retval = mRealmToRemoteConfigurationMapping.get(ConfigurationConstants.DEFAULT_REALM);
        }
        return retval;
    }

    /**
     * Allows retrieval of information about whether a certain PFM/COR combination has key fetches disabled
     *
     * @return true if turned off, false otherwise
     */
    public boolean isKeyFetchDisabled() {
    	String currentPfm = mLocalizer.getCurrentPFM();
    	String currentCor = mLocalizer.getCurrentCOR();
        // Either the PFM or the COR being listed is enough to disable key fetch.
        return mDisabledConfiguration.isKeyFetchDisabled(currentPfm, currentCor);
    }

    public boolean hasRegisteredAmazonAccount() {
        return mLocalizer.hasRegisteredAmazonAccount();
    }

    /**
     * Factory method to construct and return the default ConfigurationManager
     *
     * @return ConfigurationManager instance
     */
    public static ConfigurationManager createDefaultConfigurationManager(final Context context) {

        // The context must be set before getInstance is called.
        SettingsCache.setContext(context);
        final SettingsCache settingsCache = SettingsCache.getInstance();
        return new ConfigurationManager(settingsCache, new AccountManagerBasedLocalizer(new MAPAccountManager(context),
                context));
    }

    /**
     * Factory method to construct and return a ConfigurationManager with the given Localize implementation.
     *
     * @param localizer
     *            The ILocalize implementation to use.
     * @return ConfigurationManager instance
     */
    public static ConfigurationManager createConfigurationManager(final Context context, final ILocalize localizer) {

        SettingsCache.setContext(context);
        final SettingsCache settingsCache = SettingsCache.getInstance();
        return new ConfigurationManager(settingsCache, localizer);
    }

    public void close() {
        mSettingsCache.removeListener(this);
        // The localizer is closed too, so it cannot be shared with another manager after this.
        mLocalizer.close();
    }
}
