package com.amazon.geo.platform.configuration;

/**
 * Keys for Geo Lib Platform configuration entities.
 */
public class ConfigurationKeys {

    /** The allowed Realms that we can access. */
    public enum Realm {
        USAmazon, EUAmazon, FEAmazon, CNAmazon
    }

    /** The configuration domains. */
    public enum Domain {
    	/**
    	 * Lowercase names must match the domain setting text exactly, since it is parsed with
    	 * valueOf.
    	 */
    	test, master, prod
    }
}
