/*
 * Base for tests that drive the example map activity by hand. It starts the platform host, opens
 * the activity with an intent, advances the main looper and draws the window into an offscreen
 * canvas, and builds touch events for the map. During a test, the library's tile manager is
 * replaced by TileRequests, so tiles are only recorded, and covers reports whether a given point's
 * tile was asked for. startHost saves the tile manager, locale and locator language before
 * swapping in the recorder. closeMap destroys the activity and restores all of these, so each test
 * leaves the library as it found it.
 */
package com.amazon.geo.maps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomButtonsController;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import start.ExampleMapActivity;
import start.Host;

/**
 * The host's part for the map interaction tests: the platform started, the example app's map
 * screen opened, frames drawn as the display would, and touches fed in. The map's tile requests
 * are recorded instead of fetched. Each test starts a fresh process projection and leaves none.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MapHarness.DeviceZoomButtons.class)
public abstract class MapHarness {

    /** Robolectric's own shadow leaves ZoomButtonsController hollow; this keeps the device's. */
    @Implements(ZoomButtonsController.class)
    public static class DeviceZoomButtons {
        /**
         * The instance the shadow is attached to; the constructor below runs the real
         * ZoomButtonsController constructor on it.
         */
        @RealObject private ZoomButtonsController mReal;

        @Implementation
        protected void __constructor__(View ownerView) {
            Shadow.invokeConstructor(ZoomButtonsController.class, mReal,
                    ClassParameter.from(View.class, ownerView));
        }
    }

    /** Stands in for the tile system: keeps each tile the map asks for. */
    static final class TileRequests implements ITileManager {
        /**
         * Holds every tile passed to fetchTile, in request order; nothing is fetched, so tiles
         * never get bitmaps.
         */
        final List<Tile> fetched = new ArrayList<Tile>();

        @Override public void fetchTile(Tile tile, boolean forceNetwork) { fetched.add(tile); }
        @Override public boolean cancelFetch(Tile tile) { return false; }
        @Override public void init(MapControlContext context) { }
        @Override public void purgeTile(String name) { }
        @Override public void close() { }
        @Override public void setTileStore(ITileStore store) { }

        /** True when a tile at this zoom holding the point was asked for. */
        boolean covers(int zoom, GeoPoint p) {
            // n is the tile count per side at tile zoom zoom - 1; at map zoom 12, n = 2,048.
            final double n = 1 << (zoom - 1);
            final double sin = Math.sin(Math.toRadians(p.getLatitude()));
            // Truncation picks the tile holding the point. For example, longitude -122.3321 gives
            // 0.16019 * 2,048 ≈ 328.07, which is column 328.
            final int column = (int) ((p.getLongitude() + 180) / 360 * n);
            final int row = (int) ((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * n);
            for (Tile tile : fetched) {
                // Tile zoom is the map zoom, unlike the n above, which uses zoom - 1.
                if (tile.getZoom() == zoom && tile.getRow() == row && tile.getColumn() == column) {
                    return true;
                }
            }
            return false;
        }
    }

    final TileRequests tiles = new TileRequests();
    ActivityController<ExampleMapActivity> activity;
    MapView map;
    private Host mHost;
    private ITileManager mTileManager;
    private Locale mLocale;
    private String mLanguage;
    private Canvas mScreen;
    private long mDownTime;

    @Before
    public void startHost() throws Exception {
        mHost = Host.start();
        mLocale = Locale.getDefault();
        // The previous values are saved so closeMap can restore them; tests may change the locale
        // and language.
        mLanguage = TileManager.getLocator().getLanguage();
        mTileManager = TileManager.getInstance();
        // The recorder is installed before any activity opens, so the map sends every tile to it.
        TileManager.setTileManager(tiles);
        MapView.setProjection_AmazonInternal(null);
        // Removes any map state file an earlier test wrote, so the new map starts from its intent.
        RuntimeEnvironment.getApplication().deleteFile(MapState.MAPSTATE_FILE);
    }

    @After
    public void closeMap() {
        if (activity != null) {
            // Null when a test never opened the map.
            activity.pause().stop().destroy();
        }
        mHost.stopService();
        MapView.setProjection_AmazonInternal(null);
        TileManager.setTileManager(mTileManager);
        Locale.setDefault(mLocale);
        LocaleDefaults.setCountry_AmazonInternal(mLocale.getCountry());
        TileManager.getLocator().setLanguage(mLanguage);
    }

    /** Opens the example app's map at lat, lon (degrees) and zoom. */
    MapView open(double lat, double lon, int zoom) {
        return open(new Intent().putExtra("lat", lat).putExtra("lon", lon).putExtra("zoom", zoom));
    }

    /** Opens the example app's map, which takes touches as a layout's clickable map does. */
    MapView open(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), ExampleMapActivity.class);
        // setup runs create through resume and makes the window visible, so the map is laid out
        // when open returns.
        activity = Robolectric.buildActivity(ExampleMapActivity.class, intent).setup();
        map = activity.get().getMapView();
        return map;
    }

    /** Lets ms pass, then draws the window once, as the display does each frame. */
    void frame(int ms) {
        // Runs the main looper's tasks due within ms of fake time; the draw then shows their
        // effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        final View decor = activity.get().getWindow().getDecorView();
        if (mScreen == null) {
            // Created on the first frame to the decor's size at that point, then reused for every
            // later frame.
            mScreen = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                    Bitmap.Config.ARGB_8888));
        }
        decor.draw(mScreen);
    }

    /** Draws frames for ms milliseconds. */
    void frames(int ms) {
        // Steps of 50 ms, rounded up: ms = 120 draws three frames, 150 ms in all.
        for (int t = 0; t < ms; t += 50) {
            frame(50);
        }
    }

    /** Sends a touch at the map's pixels (x0, y0, x1, y1, ...), 10 ms after the last one. */
    boolean touch(int action, float... xy) {
        // Advances the clock, so each event carries a later time than the one before.
        SystemClock.sleep(10);
        // Each pointer takes an x and a y; an odd last value is ignored.
        final int count = xy.length / 2;
        final MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        final MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        final long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            // The down time is kept from the first finger's ACTION_DOWN and reused by every later
            // event of the gesture.
            mDownTime = now;
        }
        // The event goes straight to the map view, not through the window; the result is the map's
        // dispatch result.
        return map.dispatchTouchEvent(MotionEvent.obtain(mDownTime, now, action, count, ids, at,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A one-finger tap at (x, y). */
    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** The second finger's action code. */
    static int second(int action) {
        // Puts pointer index 1 into the action's index bits. For example, ACTION_POINTER_DOWN (5)
        // becomes 5 | 1 << 8 = 0x105.
        return action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    /** Asserts that p lies at pixel (x, y) of the map, give or take a pixel. */
    void assertAt(int x, int y, GeoPoint p) {
        // Uses the map's current projection, so the result reflects any pan or zoom applied so
        // far.
        final Point at = map.getProjection().toPixels(p, null);
        assertEquals("x of " + p, x, at.x, 1);
        assertEquals("y of " + p, y, at.y, 1);
    }
}
