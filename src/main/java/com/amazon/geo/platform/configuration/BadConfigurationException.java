package com.amazon.geo.platform.configuration;

/**
 * An exception thrown when there is a bad configuration inferred from the map
 */
public class BadConfigurationException extends Exception {

    /**
     * Constructor that passes through message to the super constructor
     *
     * @param message
     *            the message to set for the exception
     */
    public BadConfigurationException(final String message) {
        // The message is passed to Exception unchanged.
        super(message);
    }

}
