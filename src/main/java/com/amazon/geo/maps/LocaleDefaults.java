/*
 * Keeps a process-wide default map center and zoom that depend on a country.
 * setCountry_AmazonInternal maps a country code to one of the enum entries. The getters then read
 * the center coordinates and zoom of whichever entry is current. The choice lives in one static
 * volatile field that starts as NO_COUNTRY, so the getters return that fallback entry until a
 * country is set.
 */
package com.amazon.geo.maps;

/*package*/final class LocaleDefaults {

    enum Country {
        US(new GeoPoint(39809150, -98555046), 3),
        GB(new GeoPoint(53402982, -2990113), 6),
        DE(new GeoPoint(51320314, 9480286), 6),
        FR(new GeoPoint(48136767, 1662597), 6),
        IT(new GeoPoint(43723475, 11312255), 6),
        ES(new GeoPoint(40396764, -3673096), 6),
        CN(new GeoPoint(34161818, 100971678), 5),
        JP(new GeoPoint(35710838, 139694823), 6),
        IN(new GeoPoint(21143325, 79060232), 4),
        CA(new GeoPoint(62413740, -97702100), 5),
        BR(new GeoPoint(-14264245, -51943456), 6),
        NO_COUNTRY(new GeoPoint(35951330, 0), 3);

        private final GeoPoint CENTER;
        private final int ZOOM;

        Country(GeoPoint mapCenter, int mapZoom) {
            CENTER = mapCenter;
            ZOOM = mapZoom;
        }
    }

    /**
     * Volatile, so a country set on one thread is seen by getters on other threads; the static
     * block below gives it a value before any getter can run.
     */
    private static volatile Country mCountry;

    static {
        mCountry = Country.NO_COUNTRY;
    }

    static void setCountry_AmazonInternal(String country) {
        try {
            // valueOf needs the exact, case-sensitive constant name, so "US" selects US while
            // "us", an empty string or any unlisted code falls back to NO_COUNTRY.
            mCountry = Country.valueOf(country);
        } catch (IllegalArgumentException iae) {
            mCountry = Country.NO_COUNTRY;
        }
    }

    static String getCountry_AmazonInternal() {
        return mCountry.toString();
    }

    static int getDefaultLatitudeE6() {
        return mCountry.CENTER.getLatitudeE6();
    }

    static int getDefaultLongitudeE6() {
        return mCountry.CENTER.getLongitudeE6();
    }

    static int getDefaultZoom() {
        return mCountry.ZOOM;
    }

}
