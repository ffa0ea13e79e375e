package com.amazon.geo.platform.configuration;

/**
 * Interface for localization.
 *
 */
public interface ILocalize {

    /**
     * The method to return the current PFM.
     *
     * @return The PFM.
     */
    String getCurrentPFM();

    /**
     * The method to return the current COR.
     *
     * @return The COR.
     */
    String getCurrentCOR();
    
    /**
     * The method to return the current Domain
     * 
     * @return the domain; each member of the enum corresponds to a configuration
     */
    ConfigurationKeys.Domain getCurrentDomain();
    
    /**
     * Whether or not there is a user signed in with an Amazon account.
     *
     * @return true if an account is registered, false otherwise
     */
    boolean hasRegisteredAmazonAccount();

    /**
     * Close the listeners associated with this ILocalize instance. It is expected that
     * the instance cannot be reused after this method, since there are things like context and broadcast receiver
     * hooked to that that will no longer work.
     */
    void close();
}
