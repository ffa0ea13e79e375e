package com.amazon.geo.maps;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Implmentation of {@link NetworkInspector} that uses the ConnectivityManager under to hood to
 * interrogate the network connection of the device that the API is running on.
 */
public class NetworkInspectorImpl implements NetworkInspector {

    @Override
    public NetworkStatus getNetworkStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Stays Indeterminate only if the query throws, including when the connectivity manager is
        // null.
        NetworkStatus status = NetworkStatus.Indeterminate;
        try {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();

            if (null == netInfo) {
                // No active network counts as Disconnected.
                status = NetworkStatus.Disconnected;
            }
            else {
                // A network that is still connecting already counts as Connected.
                if (netInfo.isConnectedOrConnecting()) {
                    status = NetworkStatus.Connected;
                }
                else {
                    status = NetworkStatus.Disconnected;
                }
            }


        }
        catch (Exception e) {
            status = NetworkStatus.Indeterminate;
        }
        return status;
    }

}
