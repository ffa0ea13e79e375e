/*
 * Starts GeocoderServer with the host's key server, reads the query settings, then calls the
 * geocode provider twice, forward and reverse, while posing as the system's calling UID, and
 * prints each result.
 */
package start;

import android.location.Address;
import android.location.GeocoderParams;
import android.os.Binder;
import android.os.Process;

import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.GeocoderServer;

/**
 * The start's geocoding part: the system's location service asks GeoDeviceService's geocode
 * provider for a place name (property geocode.name) and for coordinates (geocode.lat,
 * geocode.lon), answered by the geocoder stand-in; it prints the addresses.
 */
public final class GeocodeRun {

    private GeocodeRun() {
    }

    public static void run(final Host host) throws Exception {
        GeocoderServer.serve(host.keyServer);
        final String name = System.getProperty("geocode.name", "Space Needle");
        final double lat = Double.parseDouble(System.getProperty("geocode.lat", "48.8583"));
        final double lon = Double.parseDouble(System.getProperty("geocode.lon", "2.2950"));
        // geocode.max caps the addresses per call; a non-numeric value in any of these properties
        // throws NumberFormatException before any query is made.
        final int max = Integer.parseInt(System.getProperty("geocode.max", "3"));
        final GeocoderParams params = new GeocoderParams(host.app, Locale.US);
        // The current calling UID is saved so the finally block can restore it even if a call
        // throws.
        final int uid = Binder.getCallingUid();
        // The provider then sees the system as its caller, as it would for a request the location
        // service forwards.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try {
            final List<Address> named = new ArrayList<Address>();
            // All four bounding-box coordinates are 0; the call returns null on success or an
            // error message, and fills named in place.
            print("geocode '" + name + "'", host.geocoder().getFromLocationName(name, 0, 0, 0, 0,
                    max, params, named), named);
            final List<Address> near = new ArrayList<Address>();
            print("reverse geocode " + lat + "," + lon,
                    host.geocoder().getFromLocation(lat, lon, max, params, near), near);
        } finally {
            ShadowBinder.setCallingUid(uid);
        }
    }

    private static void print(final String job, final String error, final List<Address> found) {
        System.out.println(job + ": " + (error == null ? found.size() + " address(es)" : error));
        for (Address a : found) {
            final StringBuilder lines = new StringBuilder();
            // getMaxAddressLineIndex is -1 for an address without lines, so the loop then appends
            // nothing.
            for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                lines.append(i == 0 ? "" : " / ").append(a.getAddressLine(i));
            }
            System.out.println("  " + a.getFeatureName() + " (" + a.getLatitude() + ", "
                    + a.getLongitude() + "): " + lines);
        }
    }
}
