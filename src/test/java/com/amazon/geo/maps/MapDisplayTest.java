/*
 * Runs the example map activity against a local tile server and the platform's key service, then
 * checks the tile requests, the tile files on disk and the pixels of the drawn MapView. Each test
 * calls start to bring up the host, opens or creates the activity, and waits with await or drawn
 * until tiles arrive. The static tiles method works out, from Mercator formulas, which tiles a
 * view should hold and where they sit. Those tiles then drive path, fileName and assertShows.
 * Process-wide library state is reset by newProcess before and after every test, so no cached
 * manager, bitmap store, projection or metric event carries over.
 */
package com.amazon.geo.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.amazon.geo.platform.KeyData;
import com.amazon.platform.geo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import start.ExampleMapActivity;
import start.Host;
import start.MapRun;
import standin.TileServer;

/**
 * The example app's MapActivity showing tiles from the tile stand-in, with the key from the
 * platform service: each test opens it as an app does and looks at the requests, the files and
 * the MapView as drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapDisplayTest {

    /**
     * All tests centre here at map zoom 12, except those that move the map or cross the date line.
     */
    private static final double LAT = 47.6062;
    private static final double LON = -122.3321;
    private static final int ZOOM = 12;

    private Host mHost;
    private final List<ActivityController<ExampleMapActivity>> mOpened = new ArrayList<>();
    /**
     * Captured when JUnit builds the instance, before any test changes the default, so tearDown
     * can put it back.
     */
    private final Locale mLocale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        // Resetting here as well as in tearDown means the first test also starts from fresh
        // singletons.
        newProcess();
    }

    @After
    public void tearDown() {
        // Every activity opened through open or create is destroyed, so its views and tiles
        // release what they hold before the singletons are replaced.
        for (ActivityController<ExampleMapActivity> activity : mOpened) {
            activity.pause().stop().destroy();
        }
        Locale.setDefault(mLocale);
        // Puts back the quota lowered by the disk-quota test: 2 * 1024 * 1024 is 2,097,152 bytes.
        DiskTileStore.setDiskQuota(2 * 1024 * 1024);
        newProcess();
    }

    /**
     * The map library's process-wide state as a new process has it: Robolectric gives each test
     * a new application, and MapActivity.onDestroy and TileManager.close keep them.
     */
    private static void newProcess() {
        // Replaced rather than cleared: the old instances still hold tiles, bitmaps and metrics
        // from the previous activity.
        TileManager.setTileManager(new TileManager());
        BitmapMemoryStore.setInstance(new BitmapMemoryStore());
        MapView.setProjection_AmazonInternal(null);
        MetricsHelper.setGlobalMetricEvent(null);
        MetricsHelper.setPerAppMetricEvent(null);
    }

    private void start(final boolean registered) throws Exception {
        // With registered false, the host is only prepared and its service started, so the service
        // holds no key for the app.
        mHost = registered ? Host.start() : Host.prepare();
        if (!registered) {
            mHost.startService();
        }
        // Points the tile server at this host's key server, whose current and retired keys the key
        // tests compare with the tile requests.
        TileServer.use(mHost.keyServer);
    }

    private MapView open(final double lat, final double lon, final int zoom, final boolean sat) {
        final ActivityController<ExampleMapActivity> activity = MapRun.open(lat, lon, zoom, sat);
        // Recorded so tearDown can destroy it; the disk-cache test removes its entry after
        // destroying it early.
        mOpened.add(activity);
        return activity.get().getMapView();
    }

    /** The example activity created on Seattle; its tiles are fetched once it is shown. */
    private ActivityController<ExampleMapActivity> create() {
        // Only create is run, so no layout has happened and no tile is fetched until show. This
        // lets a test change the key or wait for the disk index first.
        final ActivityController<ExampleMapActivity> activity = Robolectric.buildActivity(
                ExampleMapActivity.class, MapRun.intent(LAT, LON, ZOOM, false)).create();
        mOpened.add(activity);
        return activity;
    }

    private static MapView show(final ActivityController<ExampleMapActivity> activity) {
        // visible attaches and lays out the window; the map's first layout is what starts the tile
        // fetches.
        activity.start().postCreate(null).resume().visible();
        return activity.get().getMapView();
    }

    private static void await(final BooleanSupplier done) throws InterruptedException {
        // The condition is checked before the first sleep, then every 20 ms, and the test fails
        // after 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    /** The view as drawn once every tile in it has its bitmap. */
    private static Bitmap drawn(final MapView view) throws InterruptedException {
        final Bitmap[] drawn = new Bitmap[1];
        await(() -> {
            // Draws before reading the flag, so the bitmap returned is the one drawn on the pass
            // after which the view reported itself finished.
            drawn[0] = MapRun.draw(view);
            return view.getFinishedDrawing_AmazonInternal();
        });
        return drawn[0];
    }

    /** The sum of a counter of the library's global metric event. */
    private static double counter(final String name) {
        double sum = 0;
        for (Object point : MetricsHelper.getGlobalMetricEvent().getAsDataPoints()) {
            final String text = point.toString();
            if (text.startsWith("counter " + name + "=")) {
                // Reads the number between '=' and the first space after the name; 8 is the length
                // of "counter ". For example, "counter x=3.0 ..." adds 3.0.
                sum += Double.parseDouble(text.substring(text.indexOf('=') + 1, text.indexOf(' ', 8 + name.length())));
            }
        }
        return sum;
    }

    /**
     * The tiles a view of w x h pixels centred on lat/lon at the map zoom shows, each as
     * {column, row, left, top} with its column wrapped into the world and its place in the view,
     * by the spherical Mercator formulas (the tile service's zoom is the map zoom less one).
     */
    static List<int[]> tiles(final double lat, final double lon, final int zoom, final int w, final int h) {
        // World width in pixels at tile zoom zoom - 1. At map zoom 12 this is 256 << 11 = 524,288,
        // and at map zoom 4 it is 2,048.
        final long size = 256L << (zoom - 1);
        final double sin = Math.sin(Math.toRadians(lat));
        // Pixel x of the view's left edge. For longitude -122.3321 at zoom 12, the centre is at
        // 83,985, so a 480-pixel-wide view starts at 83,745.
        final int left = (int) Math.round((lon + 180) / 360 * size) - w / 2;
        final int top = (int) Math.round((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size) - h / 2;
        final List<int[]> tiles = new ArrayList<>();
        // Rows above the world's top are dropped. Rows and columns come from floorDiv, so a
        // negative edge still rounds down.
        for (int row = Math.max(0, Math.floorDiv(top, 256)); row <= Math.floorDiv(top + h - 1, 256); row++) {
            for (int col = Math.floorDiv(left, 256); col <= Math.floorDiv(left + w - 1, 256); col++) {
                // Entries are {wrapped column, row, left, top}, with left and top in view pixels.
                // In the 83,745 example, column 327 has left = 83,712 - 83,745 = -33. At zoom 4
                // with 8 columns, column 8 wraps to 0.
                tiles.add(new int[] {(int) Math.floorMod(col, size / 256), row, col * 256 - left, row * 256 - top});
            }
        }
        return tiles;
    }

    private List<int[]> tiles(final MapView view, final double lat, final double lon, final int zoom) {
        return tiles(lat, lon, zoom, view.getWidth(), view.getHeight());
    }

    private static String fileName(final char type, final int zoom, final int[] tile, final String lang) {
        // Names the tile's file in the app's files directory. For example, 'n', zoom 12, tile
        // {327, 715} and "en" give DATA_n11.327.715.320.en; the 320 matches the ppi in query.
        return "DATA_" + type + (zoom - 1) + "." + tile[0] + "." + tile[1] + ".320." + lang;
    }

    private static String path(final String scheme, final int zoom, final int[] tile) {
        return "/maptile/2.1/maptile/newest/" + scheme + ".day/" + (zoom - 1) + "/" + tile[0] + "/"
                + tile[1] + "/256/png8";
    }

    private static String query(final KeyData key, final String lang) {
        // The exact query string the library sends; paths appends it to every tile path so the
        // sets can be compared as whole request strings.
        return "?app_id=" + key.getKey() + "&token=" + key.getToken() + "&lg=" + lang + "&ppi=320";
    }

    /** The tile requests that carried the key. */
    private List<String> requestsWith(final KeyData key) {
        final List<String> found = new ArrayList<>();
        for (String request : TileServer.tileRequests()) {
            // The trailing '&' keeps one key from matching another that begins with it.
            if (request.contains("app_id=" + key.getKey() + "&")) {
                found.add(request);
            }
        }
        return found;
    }

    private Set<String> paths(final String scheme, final int zoom, final List<int[]> tiles,
            final String query) {
        final Set<String> paths = new HashSet<>();
        for (int[] tile : tiles) {
            paths.add(path(scheme, zoom, tile) + query);
        }
        return paths;
    }

    private KeyData serviceKey() throws Exception {
        // Asks the host's map control for the key it holds now for the app's package; tests call
        // it after drawing to see which key was used.
        return mHost.mapControl().getKeyData(mHost.app.getPackageName());
    }

    /**
     * Each tile shows at its place in the bitmap: a pixel near a corner of the tile, inside the
     * view and off the watermark, is the stand-in's or, for a null scheme, the loading art's.
     * The semi-transparent watermark of the map type lies over the bottom-left corner.
     */
    private void assertShows(final Bitmap bitmap, final String scheme, final int zoom,
            final List<int[]> tiles) {
        // Each tile is checked at one corner point only: the first of the four that lies in the
        // view and outside the 64 x 16 watermark area.
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        int under = 0;
        for (int[] tile : tiles) {
            boolean seen = false;
            for (int dx : new int[] {20, 236}) {
                for (int dy : new int[] {20, 236}) {
                    final int x = tile[2] + dx;
                    final int y = tile[3] + dy;
                    if (!seen && x >= 0 && y >= 0 && x < w && y < h && !(x < 64 && y >= h - 16)) {
                        assertColour("tile " + tile[0] + "/" + tile[1] + " at " + x + "," + y,
                                pixel(scheme, zoom, tile, dx, dy), bitmap.getPixel(x, y));
                        seen = true;
                    }
                }
            }
            // Remembers the expected tile colour under (32, h - 8), the point where the watermark
            // is sampled. If no listed tile covers it, under stays 0.
            if (tile[2] <= 32 && 32 < tile[2] + 256 && tile[3] <= h - 8 && h - 8 < tile[3] + 256) {
                under = pixel(scheme, zoom, tile, 32 - tile[2], h - 8 - tile[3]);
            }
        }
        // Takes the watermark colour and alpha from its own pixel (8, 8) and expects the same
        // colour over (32, h - 8).
        final int mark = BitmapFactory.decodeResource(mHost.app.getResources(), "hybrid".equals(scheme)
                ? R.drawable.geo_branding_watermark_sat : R.drawable.geo_branding_watermark).getPixel(8, 8);
        int blend = 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            final int a = mark >>> 24;
            // Alpha-blends each of blue, green and red: (m * a + u * (255 - a)) / 255. For
            // example, a = 128, m = 255 and u = 0 give 128. Alpha is fixed at 0xFF.
            blend |= ((mark >> shift & 0xFF) * a + (under >> shift & 0xFF) * (255 - a)) / 255 << shift;
        }
        assertColour("watermark", blend, bitmap.getPixel(32, h - 8));
    }

    /**
     * Decoded on first use and kept for the test instance; JUnit makes a new instance per test.
     */
    private Bitmap mLoading;

    private int pixel(final String scheme, final int zoom, final int[] tile, final int dx, final int dy) {
        if (scheme == null) {
            if (mLoading == null) {
                mLoading = BitmapFactory.decodeResource(mHost.app.getResources(), R.drawable.geo_loading_tile);
            }
            // dx and dy are offsets inside the tile, from 20 to 236, so they lie within the
            // 256-pixel loading art.
            return mLoading.getPixel(dx, dy);
        }
        // Redraws the tile the server would return for this scheme and tile zoom, and reads the
        // same offset.
        return TileServer.draw(scheme, zoom - 1, tile[0], tile[1]).getRGB(dx, dy);
    }

    /** Equal within the precision of RGB 565, in which the tiles are decoded. */
    private static void assertColour(final String what, final int expected, final int actual) {
        for (int shift = 0; shift < 32; shift += 8) {
            // Each byte, including alpha, may differ by up to 8, about one step of 5-bit red or
            // blue. On a larger gap, the hex strings are compared so the failure shows both
            // colours.
            if (Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) > 8) {
                assertEquals(what, Integer.toHexString(expected), Integer.toHexString(actual));
            }
        }
    }

    @Test
    public void opensAtTheCentreWithTheServiceKeyAndDrawsTheTilesInThePng() throws Exception {
        start(true);
        // Set before open, so the library picks it up: the query then carries lg=ger and the file
        // names end in "de".
        Locale.setDefault(Locale.GERMANY);
        final MapView view = open(LAT, LON, ZOOM, false);
        final Bitmap bitmap = drawn(view);
        final List<int[]> tiles = tiles(view, LAT, LON, ZOOM);

        assertEquals(paths("normal", ZOOM, tiles, query(serviceKey(), "ger")),
                new HashSet<>(TileServer.tileRequests()));
        // The set compare ignores duplicates; comparing counts also proves each tile was requested
        // exactly once.
        assertEquals(tiles.size(), TileServer.tileRequests().size());
        for (int[] tile : tiles) {
            assertTrue(new File(mHost.app.getFilesDir(), fileName('n', ZOOM, tile, "de")).length() > 0);
        }
        final File png = File.createTempFile("map", ".png");
        // Round-trips through a PNG file, so the check covers the encoded image and not only the
        // in-memory bitmap.
        MapRun.writePng(bitmap, png);
        final Bitmap shown;
        try (FileInputStream in = new FileInputStream(png)) {
            shown = BitmapFactory.decodeStream(in);
        }
        assertShows(shown, "normal", ZOOM, tiles);
        png.delete();
    }

    @Test
    public void satelliteDrawsHybridTiles() throws Exception {
        start(true);
        final MapView view = open(LAT, LON, ZOOM, true);
        final Bitmap bitmap = drawn(view);
        final List<int[]> tiles = tiles(view, LAT, LON, ZOOM);

        assertEquals(paths("hybrid", ZOOM, tiles, query(serviceKey(), "eng")),
                new HashSet<>(TileServer.tileRequests()));
        for (int[] tile : tiles) {
            assertTrue(new File(mHost.app.getFilesDir(), fileName('h', ZOOM, tile, "en")).exists());
        }
        assertShows(bitmap, "hybrid", ZOOM, tiles);
    }

    /** A second start indexes the tile files younger than a day; an older one is fetched anew. */
    @Test
    public void secondStartDrawsFromTheDiskCacheAndRefetchesOnlyStaleFiles() throws Exception {
        start(true);
        MapView view = open(LAT, LON, ZOOM, false);
        drawn(view);
        final List<int[]> tiles = tiles(view, LAT, LON, ZOOM);
        // Destroying the first activity releases its tiles before the files are touched.
        mOpened.remove(0).pause().stop().destroy();
        final File stale = new File(mHost.app.getFilesDir(), fileName('n', ZOOM, tiles.get(0), "en"));
        // 25 * 3600 * 1000 ms is 25 hours, past the one-day age the store keeps.
        assertTrue(stale.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));

        // Mimics a process restart, so the second activity must rebuild its tile index from the
        // files on disk.
        newProcess();
        TileServer.use(mHost.keyServer);
        final ActivityController<ExampleMapActivity> second = create();
        // the index is loaded on a thread of its own; the tiles are fetched at the first layout
        final DiskTileStore store = (DiskTileStore) ((TileManager) TileManager.getInstance()).getTileStore();
        // Waits until the index holds every tile but the stale one and the stale file has been
        // deleted. Only then does show lay out the map and request tiles.
        await(() -> store.getData().size() == tiles.size() - 1 && !stale.exists());
        view = show(second);
        final Bitmap bitmap = drawn(view);

        // Only the stale tile is expected on the wire; the rest are drawn from disk.
        assertEquals(paths("normal", ZOOM, tiles.subList(0, 1), query(serviceKey(), "eng")),
                new HashSet<>(TileServer.tileRequests()));
        assertShows(bitmap, "normal", ZOOM, tiles);
    }

    /**
     * The server has retired the key the service holds. Past the service's error back-off (0 s
     * here) the retry gets the server's new key.
     */
    @Test
    public void rejectedKeyIsReportedAndTheRetryDrawsWithTheNewKey() throws Exception {
        start(true);
        // Created but not shown, so the key is retired before any tile request is made.
        final ActivityController<ExampleMapActivity> activity = create();
        final KeyData retired = retireServiceKey(0);
        final MapView view = show(activity);
        final Bitmap bitmap = drawn(view);
        final List<int[]> tiles = tiles(view, LAT, LON, ZOOM);
        final KeyData current = serviceKey();

        assertEquals(mHost.keyServer.currentKey(mHost.app.getPackageName()), current.getKey());
        assertEquals(paths("normal", ZOOM, tiles, query(current, "eng")), new HashSet<>(requestsWith(current)));
        assertEquals(tiles.size(), requestsWith(current).size());
        final int rejected = requestsWith(retired).size();
        // The retired key may be sent on one or several tile requests before the retry; the test
        // only bounds how many.
        assertTrue(rejected >= 1 && rejected <= 4);
        // The error report is sent asynchronously, so the test waits for exactly one and then
        // checks it names the retired key.
        await(() -> mHost.keyServer.requests("/notifyKeyError/").size() == 1);
        assertTrue(mHost.keyServer.requests("/notifyKeyError/").get(0)
                .contains("key=" + retired.getKey() + "&"));
        assertShows(bitmap, "normal", ZOOM, tiles);
    }

    /** Within the back-off the retry and the tile's own retry get no key; the next fetch works. */
    @Test
    public void withinTheErrorBackOffTheRetryGetsNoKeyAndTheNextFetchSucceeds() throws Exception {
        start(true);
        final ActivityController<ExampleMapActivity> activity = create();
        final KeyData retired = retireServiceKey(3);
        // Taken right after retireServiceKey, so the sleep below ends just past the 3-second
        // back-off counted from the service's query.
        final long queried = System.currentTimeMillis(); // just after the service's query time
        final MapView view = show(activity);
        final List<int[]> tiles = tiles(view, LAT, LON, ZOOM);
        // Every tile has failed once the counter equals the tile count; only then are the requests
        // and the drawing checked.
        await(() -> counter("logE.Tile.onTileAvailable.FailedToLoadBitmap") == tiles.size());

        assertEquals(TileServer.tileRequests(), requestsWith(retired));
        assertTrue(counter("tiledownload.fail.nokey") >= tiles.size());
        // Drawn once without waiting for completion: every tile still shows the loading art.
        assertShows(MapRun.draw(view), null, ZOOM, tiles);

        // Sleeps until 3.1 s after the query: the 3 s error back-off plus 100 ms of margin.
        Thread.sleep(queried + 3100 - System.currentTimeMillis());
        // Pausing and resuming the activity makes the map fetch its missing tiles again, now past
        // the back-off.
        activity.pause().resume();
        final Bitmap bitmap = drawn(view);
        final KeyData current = serviceKey();
        assertEquals(paths("normal", ZOOM, tiles, query(current, "eng")), new HashSet<>(requestsWith(current)));
        assertShows(bitmap, "normal", ZOOM, tiles);
    }

    /** The service fetches the key with the error TTL given, then the server retires it. */
    private KeyData retireServiceKey(final long errorTTLSeconds) throws Exception {
        // Sets the 3600 s TTL and the error TTL before the service asks, so the key it then holds
        // carries these values.
        mHost.keyServer.setTTLs(3600, errorTTLSeconds);
        // Makes the service fetch and hold the key before the server replaces it.
        final KeyData key = serviceKey();
        // Registering the package again gives it a new key on the server, which leaves the one the
        // service holds retired.
        mHost.keyServer.register(mHost.app.getPackageName(), mHost.signatureHash, Host.KEY_SETS);
        return key;
    }

    /** A tile whose bitmap in memory has expired shows it, is fetched anew, then frees it. */
    @Test
    public void anExpiredBitmapInMemoryIsRefetchedAndThenFreed() throws Exception {
        start(true);
        final MapView view = open(LAT, LON, ZOOM, false);
        drawn(view);
        final int[] at = tiles(view, LAT, LON, ZOOM).get(0);
        // Tile takes the row before the column, so at[1] comes first.
        final Tile tile = new Tile(at[1], at[0], ZOOM, TileType.ROAD, new Point());
        final Bitmap expired = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565);
        // The bitmap is stored under the tile's file name and released at once, so the store alone
        // holds it.
        BitmapMemoryStore.getInstance().updateAndRetain(tile.getFileName(), expired, 0).release();

        tile.fetch();
        // The expired bitmap counts as available straight away, while the new copy is fetched in
        // the background.
        assertTrue(tile.isBitmapAvailable());
        // It is recycled only once the fetched bitmap replaces it.
        await(expired::isRecycled);
    }

    /**
     * Past the disk quota, adding a tile deletes the files of the least recently used tiles until
     * the used space is back under the quota.
     */
    @Test
    public void pastTheDiskQuotaTheEldestTilesFilesAreDeleted() throws Exception {
        start(true);
        final double[][] centres = {{LAT, LON}, {40.7128, -74.0060}, {51.5074, -0.1278}};
        final List<List<File>> files = new ArrayList<>();
        MapView view = null;
        for (int i = 0; i < centres.length; i++) {
            if (view == null) {
                view = open(centres[i][0], centres[i][1], ZOOM, false);
            } else {
                // Moves the same view, so its tiles are added to the same store; GeoPoint takes
                // microdegrees (degrees × 1e6).
                view.getController().setCenter(new GeoPoint((int) (centres[i][0] * 1e6), (int) (centres[i][1] * 1e6)));
            }
            drawn(view);
            final List<File> shown = new ArrayList<>();
            for (int[] tile : tiles(view, centres[i][0], centres[i][1], ZOOM)) {
                shown.add(new File(mHost.app.getFilesDir(), fileName('n', ZOOM, tile, "en")));
            }
            files.add(shown);
            if (i == 1) {
                // Sets the quota to exactly the second centre's bytes. The third centre's tiles
                // then push usage past it, and the eldest files, the first centre's, must be
                // deleted.
                DiskTileStore.setDiskQuota(bytes(shown));
            }
        }

        for (File file : files.get(0)) {
            assertFalse(file.getName(), file.exists());
        }
        final DiskTileStore store = (DiskTileStore) ((TileManager) TileManager.getInstance()).getTileStore();
        // Used space and index size must both equal what the last two centres left, so no extra
        // file was kept or dropped.
        assertEquals(bytes(files.get(1)) + bytes(files.get(2)), store.getUsedFileSpace());
        assertEquals(files.get(1).size() + files.get(2).size(), store.getData().size());
    }

    private static long bytes(final List<File> files) {
        long sum = 0;
        for (File file : files) {
            // Also asserts that each file exists, so a missing tile fails here rather than adding
            // 0 bytes.
            assertTrue(file.getName(), file.exists());
            sum += file.length();
        }
        return sum;
    }

    /** No key from the service: no tile request, and the loading-tile art where the tiles go. */
    @Test
    public void withoutAKeyNoTileIsRequestedAndTheLoadingArtIsDrawn() throws Exception {
        start(false);
        final MapView view = open(LAT, LON, ZOOM, false);
        final List<int[]> tiles = tiles(view, LAT, LON, ZOOM);
        // Without a key, each tile fails to load once; the count is the signal that every tile has
        // been tried.
        await(() -> counter("logE.Tile.onTileAvailable.FailedToLoadBitmap") == tiles.size());

        assertEquals(0, TileServer.tileRequests().size());
        final Bitmap bitmap = MapRun.draw(view);
        assertShows(bitmap, null, ZOOM, tiles);
    }

    /**
     * Across the date line the columns past the east edge are the world's first ones, at their
     * places, and moving the map a few pixels keeps every tile without fetching it again.
     */
    @Test
    public void tilesAcrossTheDateLineAreDrawnAndKeptWhenTheMapMoves() throws Exception {
        start(true);
        // At zoom 4 there are 8 columns of 256 pixels. Longitude 179.9 lies at x ≈ 2,047, so a
        // view centred there reaches past the east edge into columns 8 and up, which wrap to 0.
        final MapView view = open(0, 179.9, 4, false);
        final List<int[]> tiles = tiles(view, 0, 179.9, 4);
        assertShows(drawn(view), "normal", 4, tiles);
        // Each tile on screen missed the memory cache once, on its first fetch.
        assertEquals(tiles.size(), counter("memory-cache-miss"), 0);

        // 179.0° is 0.9° west, about 5 pixels at a 2,048-pixel world width.
        view.getController().setCenter(new GeoPoint(0, 179_000_000));
        assertShows(drawn(view), "normal", 4, tiles(view, 0, 179.0, 4));
        // The sum stays at the first count, so the move made no new memory-cache lookup: every
        // tile in view was kept.
        assertEquals(tiles.size(), counter("memory-cache-miss") + counter("memory-cache-hit"), 0);
    }
}
