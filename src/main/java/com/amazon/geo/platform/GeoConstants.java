package com.amazon.geo.platform;

/**
 * Constants shared across the Android Maps Client code base.
 */
public class GeoConstants {

    /**
     * This is a compile-time constant, so classes that read it inline the value and need
     * recompiling after a change.
     */
    public static final boolean DEBUG = false;

}
