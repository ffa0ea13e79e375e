/*
 * Checks Projection's mapping between pixels and points and MapView's placing of child views. The
 * first test round-trips pixels through fromPixels and assertAt, checks metres-to-pixels scaling
 * against zoom, and checks the spans against the corner points. The second shows longitudes
 * wrapping across ±180. The third adds children with each form of MapView.LayoutParams and checks
 * their bounds after one frame and after a scroll, using child and assertPlaced.
 */
package com.amazon.geo.maps;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProjectionLayoutTest extends MapHarness {

    @Test
    public void projectionRoundTripsCentresAndScales() {
        open(47.6, -122.3, 10);
        final Projection projection = map.getProjection();
        final int w = map.getWidth();
        final int h = map.getHeight();
        for (int[] xy : new int[][] {{0, 0}, {37, 251}, {w - 1, h - 1}}) {
            assertAt(xy[0], xy[1], projection.fromPixels(xy[0], xy[1]));
        }
        assertAt(w / 2, h / 2, map.getMapCenter());

        final float at10 = projection.metersToEquatorPixels(1000);
        // At zoom 10 the expected value is 1000 × 131072 / 40075017, about 3.27 pixels; one zoom
        // level up doubles it, and negative metres give 0.
        assertEquals(1000 * 131072 / 40075017f, at10, 0.001f);
        map.getController().setZoom(11);
        assertEquals(2 * at10, projection.metersToEquatorPixels(1000), 0.001f);
        assertEquals(0f, projection.metersToEquatorPixels(-5), 0f);

        final GeoPoint topLeft = projection.fromPixels(0, 0);
        final GeoPoint bottomRight = projection.fromPixels(w, h);
        assertEquals(topLeft.getLatitudeE6() - bottomRight.getLatitudeE6(), map.getLatitudeSpan());
        // The longitude span may differ from the corner difference by up to 1400 millionths, while
        // the latitude span must match exactly.
        assertEquals(bottomRight.getLongitudeE6() - topLeft.getLongitudeE6(),
                map.getLongitudeSpan(), 1400);
    }

    @Test
    public void projectionFoldsAcrossTheDateLine() {
        // At zoom 10 a degree is about 131072 / 360 ≈ 364 pixels, so the 0.2 degrees from 179.9
        // across the date line to -179.9 are about 73 pixels east.
        open(0, 179.9, 10);
        final int cx = map.getWidth() / 2;
        final int cy = map.getHeight() / 2;
        final GeoPoint east = new GeoPoint(0, -179900000);
        assertAt(cx + 73, cy, east);
        final GeoPoint across = map.getProjection().fromPixels(cx + 73, cy);
        assertEquals(-179900000, across.getLongitudeE6(), 3000);

        // Scrolling those 73 pixels east brings the centre onto -179.9, and 179.9 then lies 73
        // pixels west.
        map.getController().scrollBy(73, 0);
        assertEquals(-179900000, map.getMapCenter().getLongitudeE6(), 3000);
        assertAt(cx - 73, cy, new GeoPoint(0, 179900000));
    }

    @Test
    public void childViewsSitAtTheirPointOrPosition() {
        open(47.6, -122.3, 10);
        final GeoPoint point = new GeoPoint(47650000, -122250000);
        // BOTTOM_CENTER puts the 40x60 pin's bottom middle on the point: left = x - 20, top = y -
        // 60.
        final View pin = child(new MapView.LayoutParams(40, 60, point,
                MapView.LayoutParams.BOTTOM_CENTER));
        // RIGHT with CENTER_VERTICAL puts the right edge and vertical middle on the point, then
        // adds the 5,7 offset: left = x - 30 + 5, top = y - 10 + 7.
        final View label = child(new MapView.LayoutParams(30, 20, point, 5, 7,
                MapView.LayoutParams.RIGHT | MapView.LayoutParams.CENTER_VERTICAL));
        // Without a point, 10,15 are view pixels and stay put when the map scrolls.
        final View badge = child(new MapView.LayoutParams(30, 20, 10, 15,
                MapView.LayoutParams.TOP_LEFT));
        // Plain ViewGroup params and params inflated from attributes have neither point nor
        // position and end at 0,0 with their size.
        final View plain = child(new ViewGroup.LayoutParams(30, 20));
        final View inflated = child(map.generateLayoutParams(Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "30px")
                .addAttribute(android.R.attr.layout_height, "20px").build()));
        frame(16);

        Point at = map.getProjection().toPixels(point, null);
        assertPlaced(pin, at.x - 20, at.y - 60, 40, 60);
        assertPlaced(label, at.x - 30 + 5, at.y - 10 + 7, 30, 20);
        assertPlaced(badge, 10, 15, 30, 20);
        assertPlaced(plain, 0, 0, 30, 20);
        assertPlaced(inflated, 0, 0, 30, 20);

        // After scrolling, the pin follows its point while the badge keeps its place on screen.
        map.getController().scrollBy(50, 20);
        at = map.getProjection().toPixels(point, null);
        assertPlaced(pin, at.x - 20, at.y - 60, 40, 60);
        assertPlaced(badge, 10, 15, 30, 20);
    }

    private View child(ViewGroup.LayoutParams params) {
        final View view = new View(activity.get());
        map.addView(view, params);
        return view;
    }

    private static void assertPlaced(View view, int left, int top, int width, int height) {
        assertEquals(left, view.getLeft());
        assertEquals(top, view.getTop());
        assertEquals(width, view.getWidth());
        assertEquals(height, view.getHeight());
    }
}
