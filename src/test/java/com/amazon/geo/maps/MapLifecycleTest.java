/*
 * Exercises how MapView keeps its view across restarts: through instance-state bundles, through
 * the file MapState holds between processes, and through locale-chosen defaults when no state
 * exists. endProcess pauses, stops and destroys the activity and clears the shared projection, so
 * the next open behaves like a fresh process; tests that reopen must call it first. The state file
 * is read back on that open, so what the paused map had (centre, zoom, satellite, traffic) must
 * reappear. The last test pauses and resumes to show tile requests following the default locale's
 * language.
 */
package com.amazon.geo.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.Locale;

import start.ExampleMapActivity;

public class MapLifecycleTest extends MapHarness {

    /**
     * Equals the centre that open(47.6, -122.3, ...) produces, since GeoPoint holds degrees times
     * one million: 47.6 becomes 47600000.
     */
    private static final GeoPoint SEATTLE = new GeoPoint(47600000, -122300000);

    /** Ends this process's map, as when the process dies: the next map starts a new projection. */
    private void endProcess() {
        activity.pause().stop().destroy();
        activity = null;
        // The projection is set statically on MapView, so it is cleared here; without that the
        // next open would not start a new projection.
        MapView.setProjection_AmazonInternal(null);
    }

    @Test
    public void instanceStateRoundTripsCentreAndZoom() {
        open(47.6, -122.3, 10);
        map.setBuiltInZoomControls(true);
        final Bundle saved = new Bundle();
        // Saved before the changes below, so the restore must undo all three: centre, zoom 10 and
        // built-in controls on.
        map.onSaveInstanceState(saved);

        map.getController().setCenter(new GeoPoint(-33870000, 151210000));
        map.getController().setZoom(4);
        map.setBuiltInZoomControls(false);
        map.onRestoreInstanceState(saved);
        assertEquals(SEATTLE, map.getMapCenter());
        assertEquals(10, map.getZoomLevel());
        assertTrue(map.getZoomButtonsController().isVisible());

        // A bundle without the map's keys leaves centre and zoom, and built-in controls off.
        map.onRestoreInstanceState(new Bundle());
        assertEquals(SEATTLE, map.getMapCenter());
        assertEquals(10, map.getZoomLevel());
        assertFalse(map.getZoomButtonsController().isVisible());
    }

    @Test
    public void withoutThePlatformPackageTheMapStillOpens() {
        activity = Robolectric.buildActivity(ExampleMapActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ExampleMapActivity.class));
        // The package is removed before setup, so the map starts without it; one 16 ms frame must
        // still fetch tiles.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .removePackage(MapConstants.AMAZON_PLATFORM_PACKAGE);
        activity.setup();
        frame(16);
        assertFalse(tiles.fetched.isEmpty());
    }

    @Test
    public void theNextProcessStartsFromThePausedMapsFile() {
        open(47.6, -122.3, 12);
        map.setSatellite(true);
        map.setTraffic(true);
        map.getController().scrollBy(30, 40);
        final GeoPoint centre = map.getMapCenter();
        // The scrolled centre is taken before the process ends, because the next open must come
        // back to exactly this point.
        endProcess();

        // An empty intent carries no position, so centre, zoom, satellite and traffic can only
        // come from the saved file.
        open(new Intent());
        assertEquals(centre, map.getMapCenter());
        assertEquals(12, map.getZoomLevel());
        assertTrue(map.isSatellite());
        assertTrue(map.isTraffic());

        // Zooms above 15 come back as 15.
        map.getController().setZoom(18);
        endProcess();
        open(new Intent());
        assertEquals(15, map.getZoomLevel());
        assertEquals(centre, map.getMapCenter());
    }

    @Test
    public void withoutSavedStateTheMapStartsAtTheCountrysDefault() throws Exception {
        // The default locale is read when the map opens, so it is set before open.
        Locale.setDefault(Locale.GERMANY);
        open(new Intent());
        assertEquals(new GeoPoint(51320314, 9480286), map.getMapCenter());
        assertEquals(6, map.getZoomLevel());
        endProcess();

        // A file of another version is not used, and an unknown country gets the fallback.
        try (OutputStream out = RuntimeEnvironment.getApplication()
                .openFileOutput(MapState.MAPSTATE_FILE, 0)) {
            out.write(new byte[] {2, 12, 2, -42, 83, -33, -8, -73, -12, -114, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0});
        }
        // With the file ignored and fi-FI having no default of its own, the map must use the
        // fallback centre and zoom 3.
        Locale.setDefault(new Locale("fi", "FI"));
        open(new Intent());
        assertEquals(new GeoPoint(35951330, 0), map.getMapCenter());
        assertEquals(3, map.getZoomLevel());
    }

    @Test
    public void afterALocaleChangeTheResumedMapAsksForTilesInTheNewLanguage() {
        open(47.6, -122.3, 10);
        // Before the change the first fetched tile is in English, the locale in force at open.
        assertEquals("en", tiles.fetched.get(0).getLanguage());

        Locale.setDefault(Locale.GERMANY);
        activity.pause();
        // Clearing between pause and resume leaves only tiles requested after resume, and each
        // must carry the new language in both its language and its file-name suffix.
        tiles.fetched.clear();
        activity.resume();
        frame(16);
        assertFalse(tiles.fetched.isEmpty());
        for (Tile tile : tiles.fetched) {
            assertEquals("de", tile.getLanguage());
            assertTrue(tile.getFileName(), tile.getFileName().endsWith(".de"));
        }
        final Key key = Key.getKeyBuilder().setKey("key").build();
        // The locator adds the language to the source URL as the lg parameter; for German it must
        // be ger.
        assertTrue(TileManager.getLocator().addParamsToUrl(
                tiles.fetched.get(0).getSourceUrl(), key).contains("&lg=ger"));

        // A language the tile service lacks falls back to English.
        Locale.setDefault(Locale.JAPAN);
        activity.pause();
        tiles.fetched.clear();
        activity.resume();
        frame(16);
        assertEquals("en", tiles.fetched.get(0).getLanguage());
    }
}
