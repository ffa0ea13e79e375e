/*
 * Holds a token and key string pair that code in the same package creates through KeyBuilder and
 * reads back through package-private getters. The builder collects the values and build() passes
 * them to the private constructor. Equality and hashing use both fields and allow nulls.
 */
package com.amazon.geo.maps;

/**
 * Hides token and key.
 */
public class Key {
    private final String mToken;

    private final String mKey;

    /**
     * Copies the builder's current values, so setter calls made on the builder afterwards do not
     * change an already built Key.
     */
    private Key(KeyBuilder keyBuilder) {
        mToken = keyBuilder.mToken;
        mKey = keyBuilder.mKey;
    }

    // 새 builder를 리턴한다.
    static KeyBuilder getKeyBuilder() {
        return new KeyBuilder();
    }

    final String getToken() {
        return mToken;
    }

    final String getKey() {
        return mKey;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The key is mixed in first and then the token, with a null field counting as 0, so two
        // Keys that equals() accepts hash the same.
        result = (prime * result) + ((mKey == null) ? 0 : mKey.hashCode());
        result = (prime * result) + ((mToken == null) ? 0 : mToken.hashCode());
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
        // Compares exact runtime classes, so an instance of a subclass never equals a plain Key.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Key other = (Key) obj;
        if (mKey == null) {
            if (other.mKey != null) {
                return false;
            }
        } else if (!mKey.equals(other.mKey)) {
            return false;
        }
        if (mToken == null) {
            if (other.mToken != null) {
                return false;
            }
        } else if (!mToken.equals(other.mToken)) {
            return false;
        }
        return true;
    }

    /**
     * Builds up the Key objects.
     */
    static class KeyBuilder {
        private String mToken;

        private String mKey;

        KeyBuilder setToken(String token) {
            mToken = token;
            return this;
        }

        KeyBuilder setKey(String key) {
            mKey = key;
            return this;
        }

        /**
         * Each call returns a new Key holding the values set so far, and any field never set stays
         * null.
         */
        Key build() {
            return new Key(this);
        }
    }
}
