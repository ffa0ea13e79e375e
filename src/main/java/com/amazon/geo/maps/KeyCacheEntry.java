package com.amazon.geo.maps;

import com.amazon.geo.platform.KeyData;

/** Base wrapper class to hold KeyData instances. */
class KeyCacheEntry {

    private final KeyData mKeyData;

    private final Key mOutputKey;

    /**
     * Constructs an instance of KeyCacheEntry.
     * 
     * @param keyData key data with non-null key and token and a positive expiration.
     */
    KeyCacheEntry(KeyData keyData) {
        // A missing key, token or expiration, or one not above 0, throws IllegalArgumentException.
        // An entry therefore always holds a Key with both fields set.
        checkNonNull(keyData, "keyData");
        checkNonNull(keyData.getKey(), "key");
        checkNonNull(keyData.getToken(), "token");
        if (keyData.getExpiration() <= 0) {
            throw new IllegalArgumentException(
                    "Input " + "ExpirationTimeStamp" + " must be a postive integer!");
        }
        mKeyData = keyData;
        mOutputKey = Key.getKeyBuilder()
                .setKey(keyData.getKey())
                .setToken(keyData.getToken())
                .build();
    }

    /**
     * Checks if the input KeyCacheEntry is expired.
     * 
     * @return true if input KeyCacheEntry is expired. Otherwise false.
     */
    boolean hasExpired() {
        long currentTimeStamp = System.currentTimeMillis();
        // Expiration is compared with System.currentTimeMillis(). The entry is already expired at
        // that exact millisecond: expiration 1000 is expired when now is 1000.
        return currentTimeStamp >= mKeyData.getExpiration();
    }

    /** Returns expiration time stamp of the current CachedKey. */
    long getExpirationTimeStamp() {
        return mKeyData.getExpiration();
    }

    /**
     * Returns a non-null Key instance.
     * 
     * Callers shall use the returned
     * Key instance for SDK Calls
     */
    Key getOutputKey() {
        return mOutputKey;
    }

    /** Returns underlying KeyData instance shouldn't be null. */
    KeyData getKeyData() {
        return mKeyData;
    }

    /**
     * Identity is the output key only. Entries with the same key and token but different
     * expirations are equal, which lets KeyManager spot a rejected key coming back.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = (prime * result) + ((mOutputKey == null) ? 0 : mOutputKey.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        KeyCacheEntry other = (KeyCacheEntry) obj;
        if (mOutputKey == null) {
            if (other.mOutputKey != null) {
                return false;
            }
        } else if (!mOutputKey.equals(other.mOutputKey)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // KeyData와 Key 객체를 둘다 TO STRING
        return "KeyCacheEntry [KeyData:" + mKeyData + ", key:" + getOutputKey() + "]";
    }

    private static final void checkNonNull(Object v, String name) {
        if (v == null) {
            throw new IllegalArgumentException("Input " + name + " cannot be null!");
        }
    }
}
