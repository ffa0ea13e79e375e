/*
 * Calls GeoDeviceService's geocode-provider binder as the system would and checks the results
 * against GeocoderServer, which records every request so tests can count and parse them. setUp
 * starts Host, serves the geocoder with Host's key server, fetches the binder and makes the
 * calling uid the system uid. Each test then calls geocode or the provider directly, and results
 * land in the shared addrs list. The tests cover locale-specific fields, bounding boxes, reverse
 * lookup, refusal of other callers, input checks, and a retired key: reported, replaced and
 * retried after the back-off. An error that has nothing to do with the key leaves the key in
 * place.
 */
package com.amazon.geo.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.GeocoderParams;
import android.location.IGeocodeProvider;
import android.net.Uri;
import android.os.Process;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.GeocoderServer;
import start.Host;

/** GeoDeviceService's geocode-provider binder, answered by the geocoder stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GeocodeProviderTest {

    private Host host;
    private GeocoderServer geocoder;
    private IGeocodeProvider provider;
    private GeocoderParams params;
    /**
     * Filled by every provider call, so a test that calls twice clears it between calls.
     */
    private final List<Address> addrs = new ArrayList<Address>();

    @Before
    public void setUp() throws Exception {
        host = Host.start();
        geocoder = GeocoderServer.serve(host.keyServer);
        provider = host.geocoder();
        params = new GeocoderParams(host.app, Locale.US);
        // Calls count as the system's only with this uid; the non-system test swaps in an app's
        // uid.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
    }

    @After
    public void tearDown() {
        host.stopService();
    }

    private String geocode(final String name, final int max) throws Exception {
        // Passes 0 for all four box coordinates.
        return provider.getFromLocationName(name, 0, 0, 0, 0, max, params, addrs);
    }

    private List<String> names() {
        final List<String> names = new ArrayList<String>();
        for (Address a : addrs) {
            names.add(a.getFeatureName());
        }
        return names;
    }

    private List<String> requests() {
        return geocoder.requests("/search/");
    }

    /** The query parameter of the last request to the geocoder. */
    private String lastRequest(final String parameter) {
        // Takes the last recorded search request and reads one of its query parameters.
        return Uri.parse(requests().get(requests().size() - 1)).getQueryParameter(parameter);
    }

    @Test
    public void getFromLocationNameFillsThePlacesInTheCallersLocale() throws Exception {
        params = new GeocoderParams(host.app, Locale.GERMANY);
        // null means success; the fields come back in German, such as Vereinigte Staaten, because
        // params carry Locale.GERMANY.
        assertNull(geocode("space needle", 5));
        assertEquals(1, addrs.size());
        final Address a = addrs.get(0);
        assertEquals(Locale.GERMANY, a.getLocale());
        assertEquals(47.6205, a.getLatitude(), 1e-9);
        assertEquals(-122.3493, a.getLongitude(), 1e-9);
        assertEquals("Space Needle|400 Broad St|Seattle, WA 98109|Vereinigte Staaten|Seattle"
                + "|Washington|98109|US|Vereinigte Staaten",
                a.getFeatureName() + "|" + a.getAddressLine(0) + "|" + a.getAddressLine(1) + "|"
                        + a.getAddressLine(2) + "|" + a.getLocality() + "|" + a.getAdminArea()
                        + "|" + a.getPostalCode() + "|" + a.getCountryCode() + "|"
                        + a.getCountryName());
    }

    @Test
    public void getFromLocationNameWithABoundingBoxKeepsThePlacesInside() throws Exception {
        assertNull(provider.getFromLocationName("Paris", 48, 2, 49, 3, 5, params, addrs));
        // The box 48,2 to 49,3 is sent as the top-left corner then the bottom-right corner, each
        // as lat,lon: 49.0,2.0;48.0,3.0.
        assertEquals("49.0,2.0;48.0,3.0", lastRequest("bbox"));
        assertEquals(List.of("Eiffel Tower", "Louvre Museum"), names());
    }

    @Test
    public void getFromLocationFillsTheNearestPlaces() throws Exception {
        assertNull(provider.getFromLocation(47.6210, -122.3480, 2, params, addrs));
        // max 2 keeps two places, nearest to the point first.
        assertEquals(List.of("Museum of Pop Culture", "Space Needle"), names());
        assertEquals(47.6215, addrs.get(0).getLatitude(), 1e-9);
    }

    @Test
    public void aCallerOtherThanTheSystemIsSentToGeocoder() throws Exception {
        final int uid = 10123;
        shadowOf(host.app.getPackageManager()).setPackagesForUid(uid, "com.example.caller");
        ShadowBinder.setCallingUid(uid);
        final int before = requests().size();
        // Other callers get USE_GEOCODER_MSG from both calls, with no search and no key request
        // made.
        assertEquals(GeoDeviceService.USE_GEOCODER_MSG, geocode("Space Needle", 5));
        assertEquals(GeoDeviceService.USE_GEOCODER_MSG,
                provider.getFromLocation(47.62, -122.35, 5, params, addrs));
        assertTrue(addrs.isEmpty());
        assertEquals(before, requests().size());
        assertTrue(host.keyServer.requests("/geoKey").isEmpty());
    }

    @Test
    public void badInputIsAnErrorWithoutARequest() throws Exception {
        final int before = requests().size();
        // Empty text, max 0 or 101 and an inverted box are all rejected before any request.
        assertEquals(GeoDeviceService.ERROR_GEOCODING, geocode("", 5));
        assertEquals(GeoDeviceService.ERROR_GEOCODING, geocode("Paris", 0));
        assertEquals(GeoDeviceService.ERROR_GEOCODING, geocode("Paris", 101));
        // lower-left latitude above the upper-right one
        assertEquals(GeoDeviceService.ERROR_GEOCODING,
                provider.getFromLocationName("Paris", 49, 2, 48, 3, 5, params, addrs));
        assertEquals(GeoDeviceService.ERROR_GEOCODING,
                provider.getFromLocation(47.62, -122.35, 0, params, addrs));
        assertEquals(GeoDeviceService.ERROR_GEOCODING,
                provider.getFromLocation(47.62, -122.35, 101, params, addrs));
        assertTrue(addrs.isEmpty());
        assertEquals(before, requests().size());
    }

    private boolean cachedKeyValid() {
        return new KeyDataCache(host.app).getEntry(host.app.getPackageName()).isValid();
    }

    @Test
    public void aRetiredKeyIsReportedAndTheFreshKeyWorksAfterTheBackOff() throws Exception {
        // Sets the key server's TTLs to 3600 and 1; the later wait of 1100 ms is longer than the
        // second value.
        host.keyServer.setTTLs(3600, 1);
        final String pkg = host.app.getPackageName();
        assertNull(geocode("Space Needle", 1));
        // The key the first search used, read from its app_id parameter.
        final String key = lastRequest("app_id");
        // The key-management side retires the key.
        new URL(host.keyServer.endpoint() + "/notifyKeyError/" + pkg + "?appSignature="
                + host.signatureHash + "&clientVersion=1&provider=nokia&key=" + key + "&token="
                + lastRequest("token")).openStream().close();
        // Cleared so that the results and error logs checked next come only from the following
        // call.
        addrs.clear();
        ShadowLog.clear();

        // The next search still uses the old key, fails, logs MSP_101 once and marks the cached
        // entry invalid.
        assertEquals(GeoDeviceService.ERROR_GEOCODING, geocode("Space Needle", 1));
        assertTrue(addrs.isEmpty());
        assertEquals(key, lastRequest("app_id"));
        assertEquals(1, ShadowLog.getLogsForTag("AMZ-MAPS-ERROR-MSP_101").size());
        assertFalse(cachedKeyValid());
        // The service sends its own report to notifyKeyError in the background; this polls up to
        // 50 × 100 ms for that second report, the first being the one sent above.
        for (int i = 0; i < 50 && host.keyServer.requests("/notifyKeyError").size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(key, Uri.parse(host.keyServer.requests("/notifyKeyError").get(1))
                .getQueryParameter("key"));

        // After waiting past the back-off, the search uses the key server's current key and
        // succeeds.
        Thread.sleep(1100);
        assertNull(geocode("Space Needle", 1));
        assertEquals(1, addrs.size());
        assertNotEquals(key, lastRequest("app_id"));
        assertEquals(host.keyServer.currentKey(pkg), lastRequest("app_id"));
    }

    @Test
    public void anErrorThatIsNotAboutTheKeyKeepsTheKey() throws Exception {
        assertNull(geocode("Space Needle", 1));
        final int before = requests().size();
        // The geocoder rejects a search text without words with 400.
        assertEquals(GeoDeviceService.ERROR_GEOCODING, geocode(" ", 1));
        // The request was made, so the 400 came from the geocoder; it logs MSP_102 and leaves the
        // cached key valid and unreported.
        assertEquals(before + 1, requests().size());
        assertEquals(1, ShadowLog.getLogsForTag("AMZ-MAPS-ERROR-MSP_102").size());
        assertTrue(cachedKeyValid());
        assertTrue(host.keyServer.requests("/notifyKeyError").isEmpty());
    }
}
