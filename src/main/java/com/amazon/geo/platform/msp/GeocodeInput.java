/*
 * Carries the arguments of a geocode request as an immutable object: a location name, an optional
 * BoundingBox, key data, a result limit and a locale. GeocodeInputBuilder collects the values
 * through chained setters. Its build() rejects any missing required value before the private
 * constructor copies them.
 */
package com.amazon.geo.platform.msp;

import com.amazon.geo.platform.KeyData;

import java.util.Locale;

/**
 * The input to the Geocode API. LocationName is required, the BoundingBox is
 * optional. This object can be built using GeocodeInputBuilder.
 */
public class GeocodeInput {
    /**
     * Null when the builder never received a box, because build() does not require one.
     */
    private final BoundingBox mBoundingBox;
    private final String mLocationName;
    private final KeyData mKeyData;
    /**
     * Always at least 1 in a built instance.
     */
    private final int mMaxResults;
    private final Locale mLocale;

    /*
     * Private constructor can only be used by GeocodeInputBuilder class
     */
    private GeocodeInput(GeocodeInputBuilder builder) {
        this.mMaxResults = builder.mMaxResults;
        this.mBoundingBox = builder.mBoundingBox;
        this.mLocationName = builder.mLocationName;
        this.mKeyData = builder.mKeyData;
        this.mLocale = builder.mLocale;
    }

    public final String getLocationName() {
        return mLocationName;
    }

    public final BoundingBox getBoundingBox() {
        return mBoundingBox;
    }

    public final KeyData getKeyData() {
        return mKeyData;
    }

    public final int getMaxResults() {
        return mMaxResults;
    }

    public final Locale getLocale() {
        return mLocale;
    }

    /*
     * Create instance of Geocode Input Builder
     */
    public static final GeocodeInputBuilder builder() {
        return new GeocodeInputBuilder();
    }

    /*
     * Inner class to Geocode input.
     */
    public static final class GeocodeInputBuilder {

        /**
         * Required fields start at null or -1 so that build() can tell whether they were set.
         */
        private String mLocationName = null;
        private BoundingBox mBoundingBox = null;
        private int mMaxResults = -1;
        private KeyData mKeyData = null;
        private Locale mLocale = null;

        /**
         * Private, so builder() is the only way to get a builder.
         */
        private GeocodeInputBuilder() {
        }

        public String getLocationName() {
            return mLocationName;
        }

        public GeocodeInputBuilder setLocationName(String mLocationName) {
            this.mLocationName = mLocationName;
            return this;
        }

        public BoundingBox getBoundingBox() {
            return mBoundingBox;
        }

        public GeocodeInputBuilder setBoundingBox(BoundingBox mBoundingBox) {
            this.mBoundingBox = mBoundingBox;
            return this;
        }

        public int getMaxResults() {
            return mMaxResults;
        }

        public KeyData getKeyData() {
            return mKeyData;
        }

        public GeocodeInputBuilder setKeyData(KeyData mKeyData) {
            this.mKeyData = mKeyData;
            return this;
        }

        public GeocodeInputBuilder setMaxResults(int mMaxResults) {
            this.mMaxResults = mMaxResults;
            return this;
        }

        public GeocodeInputBuilder setLocale(Locale mLocale) {
            this.mLocale = mLocale;
            return this;
        }

        public Locale getLocale() {
            return mLocale;
        }

        public GeocodeInput build() {
            // The checks run in this order and the first failure throws, so an empty builder
            // reports the result limit rather than the missing name. The -1 default fails here, so
            // setMaxResults must be called with a positive value.
            if (mMaxResults <= 0) {
                throw new IllegalArgumentException("MaxResults should be greater than 0");
            }

            // Only null is rejected; an empty name passes.
            if (mLocationName == null) {
                throw new IllegalArgumentException("LocationName is needed");
            }

            if (mKeyData == null) {
                throw new IllegalArgumentException("Keydata Expected");
            }

            if (mLocale == null) {
                throw new IllegalArgumentException("Locale Expected");
            }

            // The bounding box is not checked, so either null or any built box is accepted.
            return new GeocodeInput(this);

        }
    }
}
