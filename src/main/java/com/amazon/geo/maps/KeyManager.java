package com.amazon.geo.maps;

import com.amazon.geo.platform.KeyData;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Default KeyManager implementation which manages the Amazon Key.
 */
public class KeyManager {
	private static final boolean DEBUG = false;
	
    private static final String TAG = KeyManager.class.getSimpleName();

    /**
     * 60 * 1000 = 60,000 ms.
     */
    private static final long ONE_MINUTE_IN_MILLISECONDS = 60 * 1000;

    private final CachedKey mCachedKey;

    KeyManager() {
        mCachedKey = new CachedKey();
    }

    /**
     * Get value of Key to be used by Service during processing of request.
     * 
     * This method fetches a new key or returns an existing {@link Key} that has
     * not yet expired.
     */
    Key getKey() {
        return mCachedKey.refreshKeyHolder();
    }

    /**
     * Returns a fixed key that expires one minute from now.
     */
    KeyCacheEntry getKeyFromService() {
        // Builds a new entry on every call, each expiring one minute later. KeyManagerImpl
        // overrides this.
        long expiration = System.currentTimeMillis() + ONE_MINUTE_IN_MILLISECONDS;
	      KeyData keyData = new KeyData("YOUR_APP_KEY", "YOUR_APP_TOKEN",
	              expiration, "Nokia");
        return new KeyCacheEntry(keyData);
    }

    /**
     * Informs KeyManager that the Key from KeyCache is invalid.
     * 
     * This normally occurs when prior attempts to use the Key has failed at the service layer.
     * When invoked, a new Key is fetched through the {@link #getKeyFromService()} method on the
     * next request for the key.
     */
    void invalidateKey(Key k) {
        // Has an effect only when k equals the currently cached Key. Keys from earlier entries are
        // ignored.
        mCachedKey.invalidate(k);
    }

    /**
     * Checks if key used currently is valid or not.
     * 
     * Callers can perform quick check on key validity
     * before attempting to use the key.
     * 
     * @return true if key used by KeyManager is valid since last update. Otherwise false.
     */
    boolean isValid() {
        return mCachedKey.isKeyCacheValid();
    }

    /** Default implementation is a no-op */
    void notifyKeyError(KeyData k) {
    	
    }

    /*
     * This class is used to encapsulate the in-memory cache of API keyHolder.
     */
    private class CachedKey {

        private KeyCacheEntry mCurrentKeyCacheEntry = null;
        private KeyCacheEntry mOldKeyCacheEntry = null;

        /**
         * Starts true. invalidate() clears it, and fetching a different key sets it again.
         */
        private final AtomicBoolean mKeyCacheValid = new AtomicBoolean(true);

        CachedKey() {

        }

        /*
         * Checks if the current cache keyHolder is valid and not expired.
         */
        private final synchronized boolean isKeyCacheValid() {
            if (mKeyCacheValid.get() && (mCurrentKeyCacheEntry != null)
                    && !mCurrentKeyCacheEntry.hasExpired())
                return true;
            return false;
        }

        synchronized void invalidate(Key k) {            
            // compareAndSet lets only the first matching call reset the cache and report the
            // error.
            if (mCurrentKeyCacheEntry != null &&
                mCurrentKeyCacheEntry.getOutputKey().equals(k) &&
                mKeyCacheValid.compareAndSet(true, false)) {
                // Kept so the same key is refused if the service returns it again.
                mOldKeyCacheEntry = mCurrentKeyCacheEntry;
                mCurrentKeyCacheEntry = null;
                // Runs while holding the CachedKey lock.
                notifyKeyError(mOldKeyCacheEntry.getKeyData());
            }
        }

        /**
         * Returns the current Key, fetching a new one when the cache is not valid.
         */
        synchronized Key refreshKeyHolder() {
            if (!isKeyCacheValid()) {
                if (mCurrentKeyCacheEntry != null) {
                    // invalidate() nulls the entry, so a non-null entry failing the check has
                    // expired. Its replacement is not compared with the rejected key and may be
                    // null.
                    if (mCurrentKeyCacheEntry.hasExpired()) {
                        mCurrentKeyCacheEntry = getKeyFromService();
                    }
                } else {
                	// May block, as in KeyManagerImpl, while holding the CachedKey lock.
                	KeyCacheEntry localKeyCacheEntry = getKeyFromService();
                	
                    if (localKeyCacheEntry != null) {
                        // the service returned the key that was just invalidated
                        if (!mKeyCacheValid.get() &&
                                mOldKeyCacheEntry != null &&
                                localKeyCacheEntry.equals(mOldKeyCacheEntry)) {
                            // Returns null as long as the service keeps giving back the rejected
                            // key. Each later call fetches again.
                            MetricsHelper
                                    .incrementGlobalAndPerAppCounters("logE.KeyManager.refreshKeyHolder.invalidKey");
                            return null;
                        }
                        // A different key restores validity and forgets the rejected entry.
                        mOldKeyCacheEntry = null;
                        mCurrentKeyCacheEntry = localKeyCacheEntry;
                        mKeyCacheValid.set(true);
                    }
                }
            }

            // Could still be null if service doesn't provide a valid key.
            Key key = null;
            if (mCurrentKeyCacheEntry != null) {
                key = mCurrentKeyCacheEntry.getOutputKey();
            }
            return key;
        }
    }
}
