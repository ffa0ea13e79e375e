/*
 * Shared constants used across the map package: tile size, the zoom range, coordinate bounds,
 * animation timing, touch tolerances and platform identifiers.
 */
package com.amazon.geo.maps;

/*package*/final class MapConstants {

    public static final int TILE_SIZE = 256;
    public static final int MAXIMUM_ZOOM = 21;
    public static final int MINIMUM_ZOOM = 1;
    /**
     * Coordinate bounds are in E6 units, degrees times one million, so -180000000 is -180 degrees;
     * latitude is held to plus or minus 80 degrees.
     */
    public static final int MINIMUM_LONGITUDE_E6 = -180000000;
    public static final int MINIMUM_LATITUDE_E6 = -80000000;
    public static final int MAXIMUM_LONGITUDE_E6 = 180000000;
    public static final int MAXIMUM_LATITUDE_E6 = 80000000;
    
    /**
     * Derived spans: 80000000 - (-80000000) = 160000000 for latitude and 180000000 - (-180000000)
     * = 360000000 for longitude, both within int range.
     */
    public static final int WORLD_LATITUDE_SPAN_E6 = MAXIMUM_LATITUDE_E6 - MINIMUM_LATITUDE_E6;
    public static final int WORLD_LONGITUDE_SPAN_E6 = MAXIMUM_LONGITUDE_E6 - MINIMUM_LONGITUDE_E6;
    
    public static final int MAX_RESTORED_ZOOM_LEVEL = 15;
    
    public static final int ANIMATION_DURATION = 1000;
    public static final int ANIMATION_TIME_UNITS = 1000;

    public static final int MAGICAL_WIDTH = 2;
    public static final int MAGICAL_HEIGHT = 2;

    /**
     * Scale factor threshold for pinch-to-zooming in.
     */
    public static final double ZOOM_IN_SCALE_FACTOR_THRESHOLD = 1.25;

    /**
     * Scale factor threshold for pinch-to-zooming out.
     */
    public static final double ZOOM_OUT_SCALE_FACTOR_THRESHOLD = 0.80f;
    
    public static final int TAP_FUDGE_FACTOR = 8;
    
    public static final int LOCATION_TAP_FUDGE_FACTOR = 30;
    
    public static final int ANIMATION_NO_FETCH_PIXEL_THRESHOLD = 150;
    
    public static final int DEFAULT_LATITUDE_SPAN = 0;
    public static final int DEFAULT_LONGITUDE_SPAN = 360000000;

    /**
     * MapActivity reads its PPI string from the resources of this package.
     */
    public static final String AMAZON_PLATFORM_PACKAGE = "com.amazon.platform";
    public static final String MAP_CONTROL_ACTION = "com.amazon.geo.MapControlPlatform";
    
    /**
     * Declared long; 24 * 60 * 60 * 1000 = 86400000 milliseconds.
     */
    public static final long FILE_FRESHNESS_INTERVAL = 86400000; // 24hrs * 60 mins * 60 secs * 1000 millis
}
