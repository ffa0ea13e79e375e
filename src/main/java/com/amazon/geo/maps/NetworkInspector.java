package com.amazon.geo.maps;

import android.content.Context;

/**
 * Interface that is used to check the status of the network connection on the device that
 * the API is running on.
 */
public interface NetworkInspector {

    /**
     * The possible values that describe the current status of the network connection.
     */
    public enum NetworkStatus {
        /**
         * Indeterminate is reported when the status could not be read at all.
         */
        Connected, Disconnected, Indeterminate;
    }

    /**
     * Returns the current network connectivity status of the device that the API is running on.
     * @return {@link NetworkStatus} describing the state of the connectivity
     * @excludeFromDocs
     */
    public NetworkStatus getNetworkStatus(final Context context);
}
