// Stand-in for the removed hidden framework class android.location.GeocoderParams (gone in SDK 35).
package android.location;

import android.content.Context;

import java.util.Locale;

/**
 * Client parameters passed to an {@link IGeocodeProvider}: the locale the results should be in and
 * the package name of the app that called {@link Geocoder}. Only the members used by this project
 * are kept (no Parcelable support).
 */
public class GeocoderParams {

    private final Locale mLocale;
    private final String mPackageName;

    /**
     * As in the old framework: the client package is taken from {@code context.getPackageName()}.
     */
    public GeocoderParams(Context context, Locale locale) {
        mLocale = locale;
        mPackageName = context.getPackageName();
    }

    /** Returns the locale the results should be returned in. */
    public Locale getLocale() {
        return mLocale;
    }

    /** Returns the package name of the Geocoder client. */
    public String getClientPackage() {
        return mPackageName;
    }
}
