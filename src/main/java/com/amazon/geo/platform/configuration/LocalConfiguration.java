/*
 * A fixed implementation of IConfiguration: the constructor stores the URL, timeout, PFM list and
 * error TTL, and each getter returns its stored value. ConfigurationConstants builds the test and
 * preprod configurations this way, so those values do not follow settings updates.
 */
package com.amazon.geo.platform.configuration;

import java.util.List;

public class LocalConfiguration implements IConfiguration {

    private final String mServiceUrl;
    private final int mServiceTimeoutInMs;
    /**
     * Holds the caller's list itself, not a copy.
     */
    private final List<String> mPfmList;
    private final int mDefaultErrorTTL;

    public LocalConfiguration(final String serviceUrl, final int serviceTimeoutInMs, final List<String> pfmList,
            final int defaultErrorTTL) {
        mServiceUrl = serviceUrl;
        mServiceTimeoutInMs = serviceTimeoutInMs;
        mPfmList = pfmList;
        mDefaultErrorTTL = defaultErrorTTL;
    }

    @Override
    public String getServiceUrl() {
        return mServiceUrl;
    }

    @Override
    public int getServiceTimeoutInMs() {
        return mServiceTimeoutInMs;
    }

    @Override
    public List<String> getPfmList() {
        return mPfmList;
    }

    @Override
    public int getDefaultErrorTTLInMs() {
        return mDefaultErrorTTL;
    }
}
