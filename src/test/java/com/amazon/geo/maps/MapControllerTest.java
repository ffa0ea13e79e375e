/*
 * Tests MapController on a map opened at 47.6, -122.3 zoom 10 by MapHarness: centring and zoom
 * limits, zooms that keep a pixel's point fixed, scrolling, zoomToSpan, and animateTo with its
 * completion callbacks. Animations advance only through frames, so the tests assert state after
 * set amounts of simulated time. The animation tests also cover how stopAnimation, setZoom,
 * zoomToSpan and setCenter interact with a running animation.
 */
package com.amazon.geo.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MapControllerTest extends MapHarness {

    private static final GeoPoint SEATTLE = new GeoPoint(47600000, -122300000);
    private static final GeoPoint SYDNEY = new GeoPoint(-33870000, 151210000);
    private static final GeoPoint TACOMA = new GeoPoint(47250000, -122450000);

    @Test
    public void setCenterAndSetZoomMoveTheMapAndItsTiles() {
        final MapController controller = open(47.6, -122.3, 10).getController();
        assertEquals(SEATTLE, map.getMapCenter());
        assertTrue(tiles.covers(10, SEATTLE));

        controller.setCenter(SYDNEY);
        assertEquals(SYDNEY, map.getMapCenter());
        assertTrue(tiles.covers(10, SYDNEY));
        controller.setZoom(12);
        assertEquals(12, map.getZoomLevel());
        assertTrue(tiles.covers(12, SYDNEY));

        controller.setZoom(0);
        // Zoom is clamped to 1 through 21: 0 becomes 1 and 25 becomes 21, and zooming beyond
        // either end returns false.
        assertEquals(1, map.getZoomLevel());
        assertFalse(controller.zoomOut());
        controller.setZoom(25);
        assertEquals(21, map.getZoomLevel());
        assertFalse(controller.zoomIn());
        // A null centre is ignored and the map stays on Sydney.
        controller.setCenter(null);
        assertEquals(SYDNEY, map.getMapCenter());
    }

    @Test
    public void zoomsScrollsAndSpansKeepTheirPoints() {
        final MapController controller = open(47.6, -122.3, 10).getController();
        final int cx = map.getWidth() / 2;
        final int cy = map.getHeight() / 2;

        assertTrue(controller.zoomIn());
        assertEquals(11, map.getZoomLevel());
        assertAt(cx, cy, SEATTLE);
        assertTrue(controller.zoomOut());
        assertEquals(10, map.getZoomLevel());

        // The point under the pixel is captured before the zoom, so it can be checked at the same
        // pixel afterwards.
        GeoPoint fixed = map.getProjection().fromPixels(60, 100);
        assertTrue(controller.zoomInFixing(60, 100));
        assertEquals(11, map.getZoomLevel());
        assertAt(60, 100, fixed);
        fixed = map.getProjection().fromPixels(250, 300);
        assertTrue(controller.zoomOutFixing(250, 300));
        assertEquals(10, map.getZoomLevel());
        assertAt(250, 300, fixed);
        frames(400);

        final GeoPoint ahead = map.getProjection().fromPixels(cx + 40, cy - 30);
        // Scrolling by (40, -30) brings the point that was 40 px right and 30 px up of centre to
        // the centre.
        controller.scrollBy(40, -30);
        assertAt(cx, cy, ahead);

        controller.zoomToSpan(2000000, 3000000);
        // The visible span is at least what was asked, and in at least one direction no more than
        // double it, one zoom level above the tightest fit.
        assertTrue(map.getLatitudeSpan() >= 2000000 && map.getLongitudeSpan() >= 3000000);
        assertTrue(map.getLatitudeSpan() <= 4000000 || map.getLongitudeSpan() <= 6000000);
    }

    @Test
    public void animateToReachesThePointThenRunsOrSends() {
        final MapController controller = open(47.6, -122.3, 10).getController();
        final List<String> done = new ArrayList<String>();
        controller.animateTo(TACOMA, () -> done.add("run at " + map.getMapCenter()));
        // 500 ms into the animation it is not finished, so the runnable has not run; by 1100 ms it
        // has, seeing the centre already at Tacoma.
        frames(500);
        assertTrue(done.isEmpty());
        frames(600);
        assertEquals("[run at " + TACOMA + "]", done.toString());

        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                done.add("message " + msg.what + " at " + map.getMapCenter());
            }
        };
        // The message form sends the message to its handler at the end, when the centre is already
        // Seattle; it is the second entry in the list.
        controller.animateTo(SEATTLE, handler.obtainMessage(7));
        frames(1100);
        assertEquals("message 7 at " + SEATTLE, done.get(1));

        controller.animateTo(TACOMA, () -> done.add("stopped run"));
        frames(300);
        // Stopping with true jumps to the target at once; the runnable is dropped, so the list
        // stays at two entries even after more frames.
        controller.stopAnimation(true);
        assertEquals(TACOMA, map.getMapCenter());
        frames(1000);
        assertEquals(TACOMA, map.getMapCenter());
        assertEquals(2, done.size());
    }

    @Test
    public void animationRulesWithoutAndDuringAnAnimation() {
        final MapController controller = open(47.6, -122.3, 10).getController();
        // No animation running: neither stop moves the map or loses its centre.
        controller.stopAnimation(true);
        // With no animation running, both stops leave the centre unchanged.
        controller.stopAnimation(false);
        assertEquals(SEATTLE, map.getMapCenter());

        // A zoom during the animation restarts it toward the same point, and a zoomToSpan
        // waits for its end; a centre asked for meanwhile is applied after it.
        controller.animateTo(TACOMA);
        // Zoom 11 is applied at once while the animation still ends at Tacoma; the span request
        // takes effect only after that end.
        frames(300);
        controller.setZoom(11);
        controller.zoomToSpan(10000000, 10000000);
        assertEquals(11, map.getZoomLevel());
        frames(1200);
        assertEquals(TACOMA, map.getMapCenter());
        assertTrue(map.getLatitudeSpan() >= 10000000 && map.getLongitudeSpan() >= 10000000);
        // A setCenter during an animation wins: after the animation toward Seattle the map ends on
        // Tacoma.
        controller.animateTo(SEATTLE);
        frames(300);
        controller.setCenter(TACOMA);
        frames(1200);
        assertEquals(TACOMA, map.getMapCenter());

        // A stop without jumping animates back to where the map started.
        controller.animateTo(SEATTLE);
        // Stopping with false, 300 ms in, animates back to Tacoma, where this animation started.
        frames(300);
        controller.stopAnimation(false);
        frames(1200);
        assertAt(map.getWidth() / 2, map.getHeight() / 2, TACOMA);
    }
}
