package com.amazon.geo.platform.configuration;

import java.util.List;

/**
 * Contains the information about how to communicate with the service
 */
public interface IConfiguration {
    /**
     * Implementations may read live settings, so repeated calls can return different values.
     */
    public String getServiceUrl();

    public int getServiceTimeoutInMs();

    public List<String> getPfmList();

    public int getDefaultErrorTTLInMs();
}
