package com.amazon.geo.platform.msp;

/**
 * Exception that gets thrown when the IMappingservice provider fails
 */
public class MappingServiceProviderException extends RuntimeException {

    private static final long serialVersionUID = 23332L;

    /**
     * Keeps the provider's underlying cause for callers and stack traces.
     */
    public MappingServiceProviderException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

    public MappingServiceProviderException(String msg) {
        super(msg);
    }

}
