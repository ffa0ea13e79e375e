/*
 * Tests ItemizedOverlay's drawing order, tap hit-testing, focus changes, focus stepping, span and
 * centre, and its behaviour before populate. Marker draws nothing; it appends its name, whether a
 * colour filter is set, and the canvas translation to the shared log. Places holds items A, B and
 * C, with C left on the default marker, and logs taps, focus changes and trackball events to the
 * same log. places() opens the map at 47.6, -122.3 zoom 12 and adds a populated overlay; at()
 * converts a point to pixels; drawMap clears the log and draws the whole map.
 */
package com.amazon.geo.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlayTest extends MapHarness {

    /**
     * B lies north and east of A, and C south and west, so latitude order north to south is B, A,
     * C.
     */
    private static final GeoPoint A = new GeoPoint(47600000, -122300000);
    private static final GeoPoint B = new GeoPoint(47650000, -122250000);
    private static final GeoPoint C = new GeoPoint(47550000, -122370000);

    /**
     * Shared by the markers and the overlay callbacks, so one list records the order of every
     * draw, tap and focus event.
     */
    private final List<String> log = new ArrayList<String>();

    /** A 20 by 20 marker standing on its point, which notes where it is drawn. */
    private final class Marker extends Drawable {
        private final String mName;
        /**
         * A non-null filter is logged as "shadow"; the tests expect the overlay to set one while
         * drawing shadows.
         */
        private ColorFilter mFilter;

        Marker(String name) {
            mName = name;
            // Bounds 20 wide and 20 high, with the bottom centre at the origin, so the marker
            // stands on its item's point.
            setBounds(-10, -20, 10, 0);
        }

        @Override
        public void draw(Canvas canvas) {
            final float[] m = new float[9];
            // MTRANS_X and MTRANS_Y are the canvas translation, which the tests expect to equal
            // the item's pixel from at().
            canvas.getMatrix().getValues(m);
            log.add(mName + (mFilter != null ? " shadow" : "") + " at "
                    + (int) m[Matrix.MTRANS_X] + "," + (int) m[Matrix.MTRANS_Y]);
        }

        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter filter) { mFilter = filter; }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /** The app's overlay: A, B and C, where C has no marker of its own. */
    private final class Places extends ItemizedOverlay<OverlayItem> {
        private final List<OverlayItem> mItems = new ArrayList<OverlayItem>();

        Places(boolean populate) {
            super(new Marker("default"));
            for (String name : new String[] {"A", "B", "C"}) {
                final OverlayItem item = new OverlayItem(
                        name.equals("A") ? A : name.equals("B") ? B : C, name, "");
                if (!name.equals("C")) {
                    item.setMarker(new Marker(name));
                }
                mItems.add(item);
            }
            // False leaves the overlay unpopulated, which the last test needs.
            if (populate) {
                populate();
            }
            // A cleared focus is logged as "focus null".
            setOnFocusChangeListener((overlay, focus) ->
                    log.add("focus " + (focus == null ? null : focus.getTitle())));
        }

        @Override protected OverlayItem createItem(int i) { return mItems.get(i); }
        @Override public int size() { return mItems.size(); }

        @Override
        protected boolean onTap(int index) {
            log.add("onTap " + index);
            return true;
        }

        @Override
        public boolean onTrackballEvent(MotionEvent event, MapView mapView) {
            log.add("trackball");
            return true;
        }
    }

    private Places places() {
        open(47.6, -122.3, 12);
        final Places places = new Places(true);
        map.getOverlays().add(places);
        return places;
    }

    private String at(GeoPoint p) {
        final Point at = map.getProjection().toPixels(p, null);
        return at.x + "," + at.y;
    }

    private void drawMap() {
        log.clear();
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(),
                Bitmap.Config.ARGB_8888)));
    }

    /**
     * Shadows come first, then markers, each pass running north to south (B, A, C), so southern
     * markers are drawn over northern ones; C draws with the default marker.
     */
    @Test
    public void markersDrawShadowsFirstInLatitudeOrderFocusLast() {
        final Places places = places();
        drawMap();
        assertEquals("[B shadow at " + at(B) + ", A shadow at " + at(A) + ", default shadow at "
                + at(C) + ", B at " + at(B) + ", A at " + at(A) + ", default at " + at(C) + "]",
                log.toString());

        places.setFocus(places.getItem(0));
        drawMap();
        // Once A has focus, it moves to the end of both passes, drawn after B and C.
        assertEquals("[B shadow at " + at(B) + ", default shadow at " + at(C) + ", A shadow at "
                + at(A) + ", B at " + at(B) + ", default at " + at(C) + ", A at " + at(A) + "]",
                log.toString());
    }

    @Test
    public void aTapOnAMarkerFocusesItAndAwayDoesNot() {
        final Places places = places();
        final Point c = map.getProjection().toPixels(C, null);
        // C's box spans x from -10 to 10 and y from -20 to 0 around its pixel, so (+9, -19) is
        // inside its top-right corner; onTap(2) runs before the focus change.
        tap(c.x + 9, c.y - 19);
        assertEquals("[onTap 2, focus C]", log.toString());
        assertSame(places.getItem(2), places.getFocus());
        assertEquals(2, places.getLastFocusedIndex());

        log.clear();
        // +11 is one pixel past the right edge, so nothing is hit: onTap returns false, and the
        // focus is cleared with the listener called with null.
        assertFalse(places.onTap(map.getProjection().fromPixels(c.x + 11, c.y), map));
        assertNull(places.getFocus());
        assertEquals("[focus null]", log.toString());

        // From no focus, forward steps give items 0, 1 and 2, then null past the end; the backward
        // step then gives 1, the item before the last returned.
        assertSame(places.getItem(0), places.nextFocus(true));
        assertSame(places.getItem(1), places.nextFocus(true));
        assertSame(places.getItem(2), places.nextFocus(true));
        assertNull(places.nextFocus(true));
        assertSame(places.getItem(1), places.nextFocus(false));

        final GeoPoint centre = places.getCenter();
        // Latitudes run 47.55 to 47.65, a span of 0.10 degrees or 100000 E6; longitudes run
        // -122.37 to -122.25, 0.12 degrees or 120000 E6.
        assertEquals(100000, places.getLatSpanE6());
        assertEquals(120000, places.getLonSpanE6());
        // Only a bound is checked: the centre lies within the items' bounding box.
        assertTrue(centre.getLatitudeE6() >= C.getLatitudeE6()
                && centre.getLatitudeE6() <= B.getLatitudeE6()
                && centre.getLongitudeE6() >= C.getLongitudeE6()
                && centre.getLongitudeE6() <= B.getLongitudeE6());
    }

    @Test
    public void unpopulatedOverlaysRefuseItemsAndTrackballReachesOverlays() {
        open(47.6, -122.3, 12);
        final Places places = new Places(false);
        map.getOverlays().add(places);
        // An unpopulated overlay draws nothing.
        drawMap();
        assertEquals("[]", log.toString());
        try {
            places.getItem(0);
            fail();
        } catch (IllegalStateException expected) {
            // populate() not yet called
        }
        // With no populated items, the span is 0.
        assertEquals(0, places.getLatSpanE6());

        // The map must hold focus for dispatchTrackballEvent to reach it and pass the event to its
        // overlays.
        map.setFocusableInTouchMode(true);
        map.requestFocus();
        final long now = SystemClock.uptimeMillis();
        assertTrue(map.dispatchTrackballEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, 0, 0)));
        assertEquals("[trackball]", log.toString());
    }
}
