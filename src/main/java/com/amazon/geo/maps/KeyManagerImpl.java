package com.amazon.geo.maps;

import com.amazon.geo.platform.KeyData;

import java.util.concurrent.CountDownLatch;

/**
 * KeyManager that obtains keys from the geo device service.
 */
final class KeyManagerImpl extends KeyManager implements GeoDeviceServiceProxy.ServiceConnectedListener {

    /**
     * Count 1 means not yet connected. volatile so a latch swapped in by setLatch is seen by later
     * callers.
     */
    private volatile CountDownLatch mLatch = new CountDownLatch(1);

    private final GeoDeviceServiceProxy mGeoDeviceService;

    KeyManagerImpl(GeoDeviceServiceProxy geoDeviceProxy) {
        if (geoDeviceProxy == null) throw new IllegalArgumentException("GeocoderProxy can not be null");

        mGeoDeviceService = geoDeviceProxy;
        // If the proxy reports an existing connection, the latch is opened at once.
        boolean isServiceConnected = mGeoDeviceService.setServiceConnectedListener(this);
        if (isServiceConnected) {
            mLatch.countDown();
        }
    }
    
    /**
     * Returns the key from the geo device service, or null if none is available.
     * 
     * Should be called by keyholder when deciding
     * to refresh its Key.
     */
    @Override
    KeyCacheEntry getKeyFromService() {
        KeyCacheEntry entry = null;
        // Waits without a timeout. An interrupt returns null, so refreshKeyHolder yields no key.
        try {
            // block until the service is connected
            mLatch.await();
        } catch (InterruptedException ex) {
            return null;
        }

        KeyData data = mGeoDeviceService.getKeyData();
        // No key data from the service gives a null entry.
        if(data != null) {
             entry = new KeyCacheEntry(data);
        }
        return entry;
    }

    @Override
    void notifyKeyError(KeyData k) {
        mGeoDeviceService.notifyKeyError(k);
    }

    @Override
    public void onConnected() {
        // countDown() on an open latch does nothing, so repeated connects are harmless.
        mLatch.countDown();
    }

    /**
     * Only calls to getKeyFromService made after the swap wait on the new latch.
     */
    void setLatch(CountDownLatch latch) {
        mLatch = latch;
    }
}
