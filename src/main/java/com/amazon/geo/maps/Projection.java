package com.amazon.geo.maps;

import android.graphics.Point;

/**
 * Translates between latitude/longitude on the map and pixels on the screen. Get one from
 * {@link MapView#getProjection()}.
 */
public interface Projection
{
    /**
     * Converts a GeoPoint to screen pixels.
     *
     * @param out a Point to reuse; a new one is made when null
     * @return the screen pixel of the point
     */
    Point toPixels(GeoPoint in, Point out);

    /** Converts the screen pixel (x, y) to a GeoPoint. */
    GeoPoint fromPixels(int x, int y);

    /** Converts a distance in meters along the equator to pixels at the current zoom. */
    float metersToEquatorPixels(float meters);
}
