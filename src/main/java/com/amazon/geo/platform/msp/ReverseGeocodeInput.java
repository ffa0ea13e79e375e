/*
 * Packs the arguments of a reverse geocode request into an immutable object: a point given by
 * latitude and longitude, plus a result limit, a radius, key data and a locale.
 * ReverseGeocodeInputBuilder gathers the values with chained setters. Its build() checks the
 * required ones before the private constructor copies them.
 */
package com.amazon.geo.platform.msp;

import com.amazon.geo.platform.KeyData;

import java.util.Locale;

/**
 * @see com.amazon.geo.platform.msp.GeocodeInput This class takes input for
 *      ReverseGeocode and creates a single object.
 */
public class ReverseGeocodeInput {

    private final double mLatitude;
    private final double mLongitude;
    private final int mMaxResults;
    private final KeyData mKeyData;
    /**
     * Holds -1 when setRadius was never called, because build() does not check it.
     */
    private final int mRadius;
    private final Locale mLocale;

    /**
     * Only the builder reaches this, after the checks in build().
     */
    private ReverseGeocodeInput(ReverseGeocodeInputBuilder builder) {
        this.mLatitude = builder.mLatitude;
        this.mLongitude = builder.mLongitude;
        this.mMaxResults = builder.mMaxResults;
        this.mKeyData = builder.mKeyData;
        this.mRadius = builder.mRadius;
        this.mLocale = builder.mLocale;
    }

    /* Various getter methods */
    public double getLatitude() {
        return mLatitude;
    }

    public KeyData getKeyData() {
        return mKeyData;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public int getMaxResults() {
        return mMaxResults;
    }

    public int getRadius() {
        return mRadius;
    }

    public Locale getLocale() {
        return mLocale;
    }

    /*
     * Create an instance of ReverseGeocodeInputBuilder
     */
    public static final ReverseGeocodeInputBuilder builder() {
        return new ReverseGeocodeInputBuilder();
    }

    /*
     * Inner class to build ReverseGeocode Input
     */
    public static final class ReverseGeocodeInputBuilder {

        /**
         * Double.MIN_VALUE means unset for the coordinates, and -1 means unset for the counts.
         */
        private double mLatitude = Double.MIN_VALUE;
        private double mLongitude = Double.MIN_VALUE;
        private int mMaxResults = -1;
        private int mRadius = -1;
        private KeyData mKeyData = null;
        private Locale mLocale = null;

        /**
         * Private, so builder() is the only way to get a builder.
         */
        private ReverseGeocodeInputBuilder() {
        }

        public double getLatitude() {
            return mLatitude;
        }

        public ReverseGeocodeInputBuilder setLatitude(double mLatitude) {
            this.mLatitude = mLatitude;
            return this;
        }

        public double getLongitude() {
            return mLongitude;
        }

        public ReverseGeocodeInputBuilder setLongitude(double mLongitude) {
            this.mLongitude = mLongitude;
            return this;
        }

        public int getRadius() {
            return mRadius;
        }

        /**
         * Any int is stored, including zero and negative values.
         */
        public ReverseGeocodeInputBuilder setRadius(int mRadius) {
            this.mRadius = mRadius;
            return this;
        }

        public int getMaxResults() {
            return mMaxResults;
        }

        public KeyData getKeyData() {
            return mKeyData;
        }

        public ReverseGeocodeInputBuilder setKeyData(KeyData mKeyData) {
            this.mKeyData = mKeyData;
            return this;
        }

        public ReverseGeocodeInputBuilder setMaxResults(int mMaxResults) {
            this.mMaxResults = mMaxResults;
            return this;
        }

        public ReverseGeocodeInputBuilder setLocale(Locale mLocale) {
            this.mLocale = mLocale;
            return this;
        }

        public Locale getLocale() {
            return mLocale;
        }

        public ReverseGeocodeInput build() {

            // Checks run in this order and the first failure throws: key data, result limit,
            // coordinates, then locale.
            if (mKeyData == null) {
                throw new IllegalArgumentException("Keydata expected");
            }

            // The -1 default fails here, so setMaxResults must be given a positive value.
            if (mMaxResults <= 0) {
                throw new IllegalArgumentException("Max Results should be greater than 0");
            }
            // Either coordinate left at Double.MIN_VALUE fails. A point at latitude 0 or longitude
            // 0 passes, since zero differs from that marker.
            if ((Double.compare(mLatitude, Double.MIN_VALUE) == 0)
                    || (Double.compare(mLongitude, Double.MIN_VALUE) == 0)) {
                throw new IllegalArgumentException("Lattitude and Longitude are needed");
            }

            if (mLocale == null) {
                throw new IllegalArgumentException("Locale is needed");
            }

            // The radius is not validated, so the built input may carry -1 or whatever value was
            // set.
            return new ReverseGeocodeInput(this);

        }
    }
}
