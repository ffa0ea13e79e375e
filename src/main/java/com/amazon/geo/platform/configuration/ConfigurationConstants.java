package com.amazon.geo.platform.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Constants for Geo Lib Platform configuration entities.
 */
public class ConfigurationConstants {
    /**
     * Must match the action broadcast on a COR or PFM change. AccountManagerBasedLocalizer
     * registers for exactly this string.
     */
    public static final String COR_PFM_CHANGE_ACTION = "com.amazon.dcp.sso.broadcast.CORPFMHasChanged";

    /* Realm specific default */
    private static final String DEFAULT_MASTER_ENDPOINT = "https://preprod.config-service.example";
    private static final String DEFAULT_PROD_ENDPOINT = "https://prod.config-service.example";
    private static final String DEFAULT_TEST_ENDPOINT = "https://test.config-service.example";
    /**
     * 30000 ms is 30 seconds, for both the request timeout and the error TTL.
     */
    private static final int DEFAULT_TIMEOUT_IN_MS = 30000;
    private static final int DEFAULT_ERROR_TTL_IN_MS = 30000;
    /**
     * Wildcard PFM. Lookups compare it as the literal string "*", not as a pattern.
     */
    private static final String DEFAULT_PFM = "*";

    /**
     * Double-brace initialisation creates an anonymous ArrayList subclass. It declares
     * serialVersionUID because ArrayList is Serializable.
     */
    private static final List<String> DEFAULT_PFM_LIST = new ArrayList<String>() {
        private static final long serialVersionUID = 123123L;
        {
            add(DEFAULT_PFM);
        }
    };

    /* Service specific keys */
    private static final String ENDPOINT_KEY = "Endpoint";
    private static final String PFM_MAPPING_KEY = "PFMList";
    private static final String TIMEOUT_KEY = "TimeoutInMs";
    private static final String DEFAULT_ERROR_TTL_KEY = "DefaultErrorTTLInMs";

    /**
     * These two keys carry no realm prefix, so the disabled lists apply device-wide.
     */
    private static final String PFM_DISABLED_LIST_MAPPING_KEY = "PFMDisabledList";
    private static final String COR_DISABLED_LIST_MAPPING_KEY = "CORDisabledList";
    private static final List<String> DEFAULT_PFM_DISABLED_LIST = new ArrayList<String>();
    private static final List<String> DEFAULT_COR_DISABLED_LIST = new ArrayList<String>();

    /**
     * Test and preprod use these fixed values and never read the settings cache.
     */
    public static final LocalConfiguration TEST_CONFIGURATION = new LocalConfiguration(
            DEFAULT_TEST_ENDPOINT, DEFAULT_TIMEOUT_IN_MS, DEFAULT_PFM_LIST, DEFAULT_ERROR_TTL_IN_MS);

    public static final LocalConfiguration PREPROD_CONFIGURATION = new LocalConfiguration(
            DEFAULT_MASTER_ENDPOINT, DEFAULT_TIMEOUT_IN_MS, DEFAULT_PFM_LIST, DEFAULT_ERROR_TTL_IN_MS);

    /**
     * Fallback realm to prevent the exception when information is lacking
     */
    public static final ConfigurationKeys.Realm DEFAULT_REALM = ConfigurationKeys.Realm.USAmazon;

    /** private constructor to avoid instantiation */
    private ConfigurationConstants() {
    }

    /**
     * Get the configuration key for the realm
     *
     * @param realm
     *            realm
     * @param base
     *            basekey
     * @return realm.base
     */
    private static String constructKey(final ConfigurationKeys.Realm realm, final String base) {
        // Uses the enum constant name, e.g. Realm.EUAmazon and "TimeoutInMs" give
        // "EUAmazon.TimeoutInMs".
        return new StringBuilder(realm.toString()).append(".").append(base).toString();
    }

    /**
     * Get the Endpoint key (with realm prefix) for retrieval from settings cache
     *
     * @param realm
     *            realm
     * @return realm.endpoint
     */
    public static String getEndpointKey(final ConfigurationKeys.Realm realm) {
        return constructKey(realm, ENDPOINT_KEY);
    }

    /**
     * Get the PFM List key (with realm prefix) for retrieval from settings cache
     *
     * @param realm
     *            realm
     * @return realm.pfmlist
     */
    public static String getPfmListKey(final ConfigurationKeys.Realm realm) {
        return constructKey(realm, PFM_MAPPING_KEY);
    }

    /**
     * Get the timeout in ms key (with prefix) for retrieval from settings cache
     *
     * @param realm
     *            realm
     * @return realm.timeoutInMs
     */
    public static String getTimeoutKey(final ConfigurationKeys.Realm realm) {
        return constructKey(realm, TIMEOUT_KEY);
    }

    /**
     * Get default error TTL in ms key (with prefix) for retrieval from settings cache
     * @param realm
     *  realm
     * @return realm.defaultErrorTTLInMs
     */
    public static String getDefaultErrorTTLKey(final ConfigurationKeys.Realm realm) {
        return constructKey(realm, DEFAULT_ERROR_TTL_KEY);
    }

    /**
     * Fall back to the production end point in case the settings cache cannot be reached
     *
     * @param realm
     *            the realm
     * @return the default service Url
     */
    public static final String getDefaultEndpoint(final ConfigurationKeys.Realm realm) {
        // The realm argument is not used. Every realm falls back to the same endpoint.
        return DEFAULT_PROD_ENDPOINT;
    }

    /**
     * Get the PFMDisabledList key for fetching the device specific config from the settings cache
     *
     * @return PFMDisabledList
     */
    public static String getPFMDisabledListKey() {
        return PFM_DISABLED_LIST_MAPPING_KEY;
    }

    /**
     * Get the CORDisabledList key for fetching the device specific config from the settings cache
     *
     * @return CORDisabledList
     */
    public static String getCORDisabledListKey() {
        return COR_DISABLED_LIST_MAPPING_KEY;
    }

    /**
     * Fall back to 30 seconds in case the settings cache cannot be reached
     *
     * @param realm
     *            the realm
     * @return a default timeout
     */
    public static final int getDefaultTimeoutInMs(final ConfigurationKeys.Realm realm) {
        return DEFAULT_TIMEOUT_IN_MS;
    }

    /**
     * Fall back to a wildcard PFM list if none could be gotten from the settings cache
     *
     * @param realm
     *            the realm
     *
     * @return a default pfm list
     */
    public static final List<String> getDefaultPfmList(final ConfigurationKeys.Realm realm) {
        // The same shared list instance is returned to every caller.
        return DEFAULT_PFM_LIST;
    }

    /**
     * Fall back to Wildcard
     *
     * @return the PFM wildcard
     */
    public static final String getDefaultPFM() {
        return DEFAULT_PFM;
    }

    /**
     * Fall back to 30 seconds in case the settings cache cannot be reached
     *
     * @return a default error TTL value
     */
    public static final int getDefaultErrorTTLInMs() {
        return DEFAULT_ERROR_TTL_IN_MS;
    }

    /**
     * Empty by default, so with no setting present no PFM or COR is disabled.
     */
    public static final List <String> getDefaultPFMDisabledList() {
        return DEFAULT_PFM_DISABLED_LIST;
    }

    public static final List <String> getDefaultCORDisabledList() {
        return DEFAULT_COR_DISABLED_LIST;

    }
}
