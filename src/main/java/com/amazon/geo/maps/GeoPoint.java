/*
 * GeoPoint stores a map coordinate as whole millionths of a degree, normalizing the input in the
 * integer constructor so every instance holds a canonical value. Latitude is clamped to the
 * MapConstants limits and longitude is wrapped around the world span, so equals, hashCode and
 * toString compare and show the normalized integers. The Location and double constructors round
 * degrees to millionths and delegate to the integer constructor.
 */
package com.amazon.geo.maps;

import android.location.Location;

public class GeoPoint {

    private static final String TAG = "Map-GeoPoint";

    private static final boolean DEBUG = false;

    private final int mLatitudeE6;

    private final int mLongitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        // Latitude is clamped rather than wrapped, so any value past the maximum is stored as the
        // maximum itself.
        if (latitudeE6 > MapConstants.MAXIMUM_LATITUDE_E6) {
            mLatitudeE6 = MapConstants.MAXIMUM_LATITUDE_E6;
        } else if (latitudeE6 < MapConstants.MINIMUM_LATITUDE_E6) {
            mLatitudeE6 = MapConstants.MINIMUM_LATITUDE_E6;
        } else
            mLatitudeE6 = latitudeE6;

        // The exact minimum is moved up one full span, so it is stored the same way as the
        // matching value at the top of the range.
        if (longitudeE6 == MapConstants.MINIMUM_LONGITUDE_E6)
            longitudeE6 += MapConstants.WORLD_LONGITUDE_SPAN_E6;
        else {
            // Java % keeps the dividend's sign, e.g. 190,000,000 becomes -170,000,000 and
            // -190,000,000 becomes 170,000,000. An input such as -540,000,000 ends at
            // +180,000,000, as -180 degrees does.
            longitudeE6 %= MapConstants.WORLD_LONGITUDE_SPAN_E6;
            // After the remainder step the value lies within one span of zero, so one shift lands
            // it above the minimum and no higher than the maximum.
            if (longitudeE6 > MapConstants.MAXIMUM_LONGITUDE_E6)
                longitudeE6 -= MapConstants.WORLD_LONGITUDE_SPAN_E6;
            else if (longitudeE6 <= MapConstants.MINIMUM_LONGITUDE_E6)
                longitudeE6 += MapConstants.WORLD_LONGITUDE_SPAN_E6;
        }
        mLongitudeE6 = longitudeE6;
    }

    @Override
    public boolean equals(Object object) {
        boolean result;

        if (this == object) {
            result = true;
        } else if (object == null) {
            result = false;
        } else if (!(object instanceof GeoPoint)) {
            result = false;
        } else {
            GeoPoint other = (GeoPoint) object;

            if (other.mLatitudeE6 != mLatitudeE6 || other.mLongitudeE6 != mLongitudeE6) {
                result = false;
            } else {
                result = true;
            }
        }

        return result;
    }

    public int getLatitudeE6() {
        return mLatitudeE6;
    }

    public int getLongitudeE6() {
        return mLongitudeE6;
    }

    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;

        result = prime * result + mLatitudeE6;
        result = prime * result + mLongitudeE6;

        return result;
    }

    @Override
    public String toString() {
        return mLatitudeE6 + "," + mLongitudeE6;
    }

    GeoPoint(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }

    GeoPoint(double latitude, double longitude) {
        // Math.round takes the nearest millionth, e.g. 47.6062 degrees becomes 47,606,200.
        this((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
    }

    double getLatitude() {
        // Divides by 1E6, undoing the double constructor up to its rounding.
        return mLatitudeE6 / 1E6;
    }

    double getLongitude() {
        return mLongitudeE6 / 1E6;
    }

}
