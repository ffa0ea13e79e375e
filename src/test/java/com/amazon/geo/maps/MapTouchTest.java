/*
 * Drives MapView through raw touch sequences and checks its gestures: a one-finger drag keeps the
 * grabbed point under the finger, only a fast release flings, and a pinch changes zoom by one
 * level about its midpoint, but only past a distance ratio. Short movements become taps handed to
 * overlays from the top down, and the built-in zoom buttons appear on touch and disable at the
 * zoom limits. Taps records tap points into one list shared by several overlays, so the order of
 * delivery can be asserted. pinch builds the two-finger event sequence, and button finds the
 * platform's zoom views.
 */
package com.amazon.geo.maps;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomButtonsController;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MapTouchTest extends MapHarness {

    /** Records taps; takes them when told to, and swallows touches when told to. */
    private static final class Taps extends Overlay {
        /**
         * Shared among overlays, so its order shows which overlay a tap reached first.
         */
        final List<String> seen;
        final String name;
        boolean takeTaps;
        boolean takeTouches;

        Taps(String name, List<String> seen) {
            this.name = name;
            this.seen = seen;
        }

        @Override
        public boolean onTap(GeoPoint p, MapView mapView) {
            seen.add(name + " " + p);
            // Returning true claims the tap, and the map then stops handing it to overlays below.
            return takeTaps;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event, MapView mapView) {
            // True makes the map leave the touch alone, so a drag with this overlay on top does
            // not pan.
            return takeTouches;
        }
    }

    @Test
    public void dragPansWithTheFingerAndOnlyAFastOneFlings() {
        open(47.6, -122.3, 10);
        final GeoPoint grabbed = map.getProjection().fromPixels(100, 100);
        touch(ACTION_DOWN, 100, 100);
        touch(ACTION_MOVE, 130, 150);
        assertAt(130, 150, grabbed);
        // The 500 ms pauses before the last move and before lifting make the release slow, so no
        // fling follows and the point stays at 140,160 through later frames.
        frame(500);
        touch(ACTION_MOVE, 140, 160);
        frame(500);
        touch(ACTION_UP, 140, 160);
        assertAt(140, 160, grabbed);
        frames(500);
        assertAt(140, 160, grabbed);

        final GeoPoint flung = map.getProjection().fromPixels(100, 100);
        touch(ACTION_DOWN, 100, 100);
        // Five moves of 30 pixels with no frames between them give a high speed at release, so the
        // map keeps moving and the grabbed point ends past x 300 rather than at 250.
        for (int x = 130; x <= 250; x += 30) {
            touch(ACTION_MOVE, x, 100);
        }
        touch(ACTION_UP, 250, 100);
        assertAt(250, 100, flung);
        frames(1000);
        final int xAfterFling = map.getProjection().toPixels(flung, null).x;
        assertTrue("fling carried the map on: " + xAfterFling, xAfterFling > 300);
    }

    @Test
    public void pinchZoomsOnlyPastTheThresholdsAboutItsMidpoint() {
        open(47.6, -122.3, 10);
        final GeoPoint middle = map.getProjection().fromPixels(150, 200);
        // Spreading from 100 to 200 pixels doubles the distance and zooms in one level, keeping
        // the midpoint's point in place; 100 to 60 zooms back out, while 100 to 124, a ratio of
        // 1.24, leaves zoom at 10.
        pinch(100, 200);
        assertEquals(11, map.getZoomLevel());
        assertAt(150, 200, middle);
        pinch(100, 60);
        assertEquals(10, map.getZoomLevel());
        pinch(100, 124);
        assertEquals(10, map.getZoomLevel());
    }

    /** Two fingers at y 200 about x 150, spread from one distance to another, then lifted. */
    private void pinch(float from, float to) {
        // The first finger goes down alone and the second joins with a pointer-down; moves and the
        // pointer-up report both, and the last up reports one; frames(400) then runs the map on
        // before the caller checks the zoom.
        touch(ACTION_DOWN, 150 - from / 2, 200);
        touch(second(ACTION_POINTER_DOWN), 150 - from / 2, 200, 150 + from / 2, 200);
        touch(ACTION_MOVE, 150 - to / 2, 200, 150 + to / 2, 200);
        touch(second(ACTION_POINTER_UP), 150 - to / 2, 200, 150 + to / 2, 200);
        touch(ACTION_UP, 150 - to / 2, 200);
        frames(400);
    }

    @Test
    public void aTapReachesTheOverlaysWithItsPoint() {
        open(47.6, -122.3, 10);
        final List<String> seen = new ArrayList<String>();
        final Taps under = new Taps("under", seen);
        final Taps over = new Taps("over", seen);
        map.getOverlays().add(under);
        map.getOverlays().add(over);

        // These small movements still end as a tap at the lift point 127,96; neither overlay takes
        // it, so both see it, the last added first.
        touch(ACTION_DOWN, 120, 90);
        touch(ACTION_MOVE, 125, 94);
        touch(ACTION_UP, 127, 96);
        assertEquals("[over " + map.getProjection().fromPixels(127, 96) + ", under "
                + map.getProjection().fromPixels(127, 96) + "]", seen.toString());

        // The topmost overlay that takes the tap keeps it; a drag of 8 pixels is no tap.
        seen.clear();
        over.takeTaps = true;
        // This tap is taken by the top overlay, so only one entry is recorded, and the 8-pixel
        // drag that follows adds none.
        tap(200, 200);
        touch(ACTION_DOWN, 120, 90);
        touch(ACTION_UP, 128, 90);
        assertEquals(1, seen.size());
        assertTrue(seen.get(0).startsWith("over"));

        // An overlay that takes the touch itself leaves the map still.
        final GeoPoint centre = map.getMapCenter();
        over.takeTouches = true;
        touch(ACTION_DOWN, 100, 100);
        touch(ACTION_MOVE, 200, 200);
        touch(ACTION_UP, 200, 200);
        assertEquals(centre, map.getMapCenter());
        // No tap was recorded either, since the overlay swallowed the whole sequence.
        assertEquals(1, seen.size());
    }

    @Test
    public void builtInZoomControlsShowOnTouchAndStopAtTheLimits() {
        // Opening at zoom 19 lets two zoom-ins reach 21, where zoom-in disables; setZoom(2) and
        // one zoom-out reach 1, where zoom-out disables.
        open(47.6, -122.3, 19);
        map.setBuiltInZoomControls(true);
        final ZoomButtonsController zoomButtons = map.getZoomButtonsController();
        // After layout and one frame the controls are still hidden; only the tap below shows them.
        map.requestLayout();
        frame(16);
        assertFalse(zoomButtons.isVisible());
        tap(100, 100);
        assertTrue(zoomButtons.isVisible());

        final View zoomIn = button(zoomButtons, "zoomIn");
        final View zoomOut = button(zoomButtons, "zoomOut");
        zoomIn.performClick();
        assertEquals(20, map.getZoomLevel());
        assertTrue(zoomIn.isEnabled());
        zoomIn.performClick();
        assertEquals(21, map.getZoomLevel());
        assertFalse(zoomIn.isEnabled());
        assertTrue(zoomOut.isEnabled());

        map.getController().setZoom(2);
        zoomOut.performClick();
        assertEquals(1, map.getZoomLevel());
        assertFalse(zoomOut.isEnabled());
        assertTrue(zoomIn.isEnabled());
    }

    private static View button(ZoomButtonsController controls, String name) {
        // The zoom buttons are platform views, so their ids are looked up by name in the android
        // package.
        return controls.getZoomControls().findViewById(
                Resources.getSystem().getIdentifier(name, "id", "android"));
    }
}
