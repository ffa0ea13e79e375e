/*
 * Checks MyLocationOverlay against Robolectric's location and sensor shadows: fixes from GPS and
 * network providers and which one wins, the accuracy circle and marker, the compass, taps near the
 * location, and when enabling succeeds. Me sets mRecording only while its drawMyLocation or
 * drawCompass runs, so drawMap's recording canvas notes just the overlay's own circles and bitmaps
 * into log, not the map's tiles. me must be called first: it opens the map at zoom 18, sets which
 * providers are on and adds the overlay. send then delivers a fix and idles the main looper so
 * listeners have run before the asserts.
 */
package com.amazon.geo.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MyLocationOverlayTest extends MapHarness {

    private static final String GPS = LocationManager.GPS_PROVIDER;
    private static final String NETWORK = LocationManager.NETWORK_PROVIDER;

    private final List<String> log = new ArrayList<String>();
    /**
     * True only inside the overridden draw methods; note drops canvas calls made at any other
     * time.
     */
    private boolean mRecording;
    /**
     * Set by me, so send and any provider change must come after it.
     */
    private ShadowLocationManager mLocations;

    /** The app's overlay, noting what it draws and the taps it is handed. */
    private final class Me extends MyLocationOverlay {
        Me() {
            super(activity.get(), map);
        }

        @Override
        protected void drawMyLocation(Canvas canvas, MapView mapView, Location fix, GeoPoint p,
                long when) {
            mRecording = true;
            super.drawMyLocation(canvas, mapView, fix, p, when);
            mRecording = false;
        }

        @Override
        protected void drawCompass(Canvas canvas, float bearing) {
            mRecording = true;
            super.drawCompass(canvas, bearing);
            mRecording = false;
        }

        @Override
        protected boolean dispatchTap() {
            // Logged so taps can be counted; returning true reports the tap as handled.
            log.add("dispatchTap");
            return true;
        }
    }

    /** Draws the map on a canvas that notes the overlay's circles and images. */
    private void drawMap() {
        log.clear();
        // Only circle and the two bitmap calls are overridden; all other drawing goes to a real
        // bitmap of the map's size.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(),
                Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float x, float y, float radius, Paint paint) {
                note("circle " + (int) x + "," + (int) y + " r" + (int) radius);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                final float[] m = new float[9];
                // The marker's place is read from the canvas matrix's translation, so a marker
                // positioned by translating the canvas is reported where it lands.
                getMatrix().getValues(m);
                note("marker at " + (int) m[Matrix.MTRANS_X] + "," + (int) m[Matrix.MTRANS_Y]);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                final float[] m = new float[9];
                getMatrix().getValues(m);
                // The turn is atan2 of the skew-y and scale-x entries, which for a rotation by an
                // angle are its sine and cosine; the compass test uses this to see a bearing of 90
                // drawn as -90.
                note("image at " + (int) left + "," + (int) top + " turned " + Math.round(
                        Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X]))));
            }
        });
    }

    private void note(String what) {
        if (mRecording) {
            log.add(what);
        }
    }

    private Me me(boolean gps, boolean network) {
        open(47.6, -122.3, 18);
        // The shadow of the activity's LocationManager lets the tests switch providers on and off
        // and inject fixes.
        mLocations = shadowOf((LocationManager) activity.get()
                .getSystemService(Context.LOCATION_SERVICE));
        mLocations.setProviderEnabled(GPS, gps);
        mLocations.setProviderEnabled(NETWORK, network);
        final Me me = new Me();
        map.getOverlays().add(me);
        return me;
    }

    private static Location fix(String provider, double lat, double lon, float accuracy) {
        final Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(accuracy);
        // Stamped with the current time; the last test moves one stamp to make one fix newer than
        // the other.
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    private void send(Location fix) {
        mLocations.simulateLocation(fix);
        // Idling the main looper runs the queued listener callbacks, so the overlay has taken the
        // fix before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String pixel(GeoPoint p) {
        final Point at = map.getProjection().toPixels(p, null);
        return at.x + "," + at.y;
    }

    @Test
    public void followsFixesFromBothProvidersAndDrawsThem() throws Exception {
        final Me me = me(true, true);
        final CountDownLatch firstFix = new CountDownLatch(1);
        // With no fix yet, runOnFirstFix returns false and keeps the runnable; the latch proves it
        // runs once the first fix arrives.
        assertFalse(me.runOnFirstFix(firstFix::countDown));
        assertTrue(me.enableMyLocation());
        assertNull(me.getMyLocation());

        send(fix(NETWORK, 47.6, -122.3, 150));
        assertTrue(firstFix.await(5, TimeUnit.SECONDS));
        // 47.6, -122.3 in degrees becomes 47600000, -122300000 in millionths.
        assertEquals(new GeoPoint(47600000, -122300000), me.getMyLocation());

        // The GPS fix at 40 m replaces the network fix at 150 m, and the location becomes
        // 47600500, -122300500.
        send(fix(GPS, 47.6005, -122.3005, 40));
        final GeoPoint here = new GeoPoint(47600500, -122300500);
        assertEquals(here, me.getMyLocation());
        assertEquals(GPS, me.getLastFix().getProvider());
        assertEquals(40f, me.getLastFix().getAccuracy(), 0f);
        // A network fix does not replace a fresh GPS one.
        send(fix(NETWORK, 47.61, -122.31, 150));
        assertEquals(here, me.getMyLocation());

        drawMap();
        // The circle's radius is the fix's 40 m accuracy converted at the equator scale; it is
        // drawn centred on the location before the marker.
        final int radius = (int) map.getProjection().metersToEquatorPixels(40);
        assertEquals("[circle " + pixel(here) + " r" + radius + ", marker at " + pixel(here) + "]",
                log.toString());
    }

    @Test
    public void compassFollowsTheOrientationSensor() {
        final Me me = me(true, false);
        final SensorManager sensors =
                (SensorManager) activity.get().getSystemService(Context.SENSOR_SERVICE);
        final Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        assertTrue(me.enableCompass());
        // NaN until a sensor event arrives.
        assertTrue(Float.isNaN(me.getOrientation()));

        // Twelve readings at azimuth 90, stamped 20 ms apart, are sent before the orientation is
        // checked against 90 within 0.01.
        for (int i = 1; i <= 12; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(orientation).setValues(new float[] {90, 0, 0})
                    .setTimestamp(i * 20000000L).build());
        }
        assertEquals(90f, me.getOrientation(), 0.01f);
        drawMap();
        // The compass draws two images: the first at 0,0 unturned, the second turned by minus the
        // bearing.
        assertEquals(2, log.size());
        assertEquals("image at 0,0 turned 0", log.get(0));
        assertTrue(log.get(1), log.get(1).endsWith("turned -90"));

        me.disableCompass();
        assertFalse(me.isCompassEnabled());
        // Disabling removes the sensor listener and stops compass drawing, so the next draw logs
        // nothing.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        drawMap();
        assertEquals("[]", log.toString());
    }

    @Test
    public void aTapNearTheLocationDispatchesAndDisablingStopsUpdates() {
        final Me me = me(true, false);
        me.enableMyLocation();
        send(fix(GPS, 47.6, -122.3, 40));
        final Point at = map.getProjection().toPixels(me.getMyLocation(), null);
        // A tap 20 pixels right and down, about 28 pixels away, reaches dispatchTap; 25 right and
        // 20 down, about 32 pixels away, logs nothing.
        tap(at.x + 20, at.y + 20);
        assertEquals("[dispatchTap]", log.toString());
        tap(at.x + 25, at.y + 20);
        assertEquals(1, log.size());

        me.disableMyLocation();
        assertFalse(me.isMyLocationEnabled());
        // Every location listener is gone, so the later fix leaves the location at the old one and
        // the overlay draws nothing.
        assertTrue(mLocations.getLocationUpdateListeners().isEmpty());
        send(fix(GPS, 47.61, -122.31, 40));
        assertEquals(new GeoPoint(47600000, -122300000), me.getMyLocation());
        drawMap();
        assertEquals("[]", log.toString());
    }

    @Test
    public void enablingNeedsAProviderAndStartsFromTheNewestKnownFix() {
        final Me me = me(false, false);
        // With both providers off, enabling fails and the overlay stays disabled.
        assertFalse(me.enableMyLocation());
        assertFalse(me.isMyLocationEnabled());

        mLocations.setProviderEnabled(GPS, true);
        mLocations.setProviderEnabled(NETWORK, true);
        final Location gps = fix(GPS, 47.5, -122.2, 40);
        final Location network = fix(NETWORK, 47.6, -122.3, 10);
        // The network fix is 1 s newer, so enabling starts from it and not from the GPS fix.
        network.setTime(gps.getTime() + 1000);
        mLocations.setLastKnownLocation(GPS, gps);
        mLocations.setLastKnownLocation(NETWORK, network);
        assertTrue(me.enableMyLocation());
        assertEquals(new GeoPoint(47600000, -122300000), me.getMyLocation());

        final boolean[] ran = {false};
        // A fix already exists, so runOnFirstFix runs the runnable at once and returns true.
        assertTrue(me.runOnFirstFix(() -> ran[0] = true));
        assertTrue(ran[0]);
        // 10 m is under 20 pixels here: the marker is drawn without a circle.
        drawMap();
        assertEquals("[marker at " + pixel(me.getMyLocation()) + "]", log.toString());
    }
}
