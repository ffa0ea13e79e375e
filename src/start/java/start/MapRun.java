/*
 * Opens the example map activity on a centre, zoom and map type read from system properties, with
 * TileServer bound to the host's key server. It redraws the MapView until the picture and the tile
 * request count both stop changing, then saves the last drawing as a PNG and prints the tile
 * requests. intent builds the extras and open builds the activity through setup and idles the main
 * looper. draw idles the looper again and renders a fresh bitmap, and writePng compresses it to a
 * file; these helpers are public, so other code can open and draw the same map.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.amazon.geo.maps.MapView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import standin.TileServer;

/**
 * The map library's part of the README start: the example app's MapActivity opened on the centre,
 * zoom and map type given as system properties (map.lat, map.lon, map.zoom, map.satellite), its
 * tiles fetched from the tile stand-in with the key from the platform service, and the MapView as
 * drawn written to a PNG (map.png, default target/map.png). Needs native graphics.
 */
public final class MapRun {

    private MapRun() {
    }

    /** Runs it after the platform start, on the host's key server. */
    public static void run(final Host host) throws Exception {
        // Each property falls back to its default when it is unset; a value that does not parse
        // throws NumberFormatException out of run.
        final double lat = Double.parseDouble(System.getProperty("map.lat", "47.6062"));
        final double lon = Double.parseDouble(System.getProperty("map.lon", "-122.3321"));
        final int zoom = Integer.parseInt(System.getProperty("map.zoom", "12"));
        // Boolean.parseBoolean gives true only for "true" in any case, so any other value means
        // the plain map.
        final boolean satellite = Boolean.parseBoolean(System.getProperty("map.satellite", "false"));
        final File png = new File(System.getProperty("map.png", "target/map.png")).getAbsoluteFile();

        // Done before the activity is opened, so the map's first tile fetches already go through
        // the host's key server.
        TileServer.use(host.keyServer);
        // Qualifiers are applied when the activity is built, so this must precede open; they fix
        // the screen at 768 by 512 dp, giving the view a nonzero size to draw into.
        RuntimeEnvironment.setQualifiers("w768dp-h512dp");
        final ActivityController<ExampleMapActivity> activity = open(lat, lon, zoom, satellite);
        final MapView view = activity.get().getMapView();
        // Drawn until the tiles have settled: no new tile request and the same picture for 1 s.
        Bitmap drawn = draw(view);
        // -1 can never equal a list size, so the first poll is never counted as quiet.
        int requests = -1;
        // quiet counts consecutive 100 ms polls with an identical bitmap and an unchanged request
        // count, so 10 of them mean 1 s of stillness; after 300 polls, about 30 s, the loop ends
        // and the last drawing is written even if it never settled.
        for (int quiet = 0, polls = 0; quiet < 10 && polls < 300; polls++) {
            Thread.sleep(100);
            final Bitmap next = draw(view);
            final int now = TileServer.tileRequests().size();
            quiet = next.sameAs(drawn) && now == requests ? quiet + 1 : 0;
            // The previous bitmap is no longer needed once compared; only the newest is kept for
            // the next comparison and the PNG.
            drawn.recycle();
            drawn = next;
            requests = now;
        }
        writePng(drawn, png);
        System.out.println("map: centre " + lat + "," + lon + " zoom " + zoom + " satellite "
                + satellite + ", " + view.getWidth() + "x" + view.getHeight() + " px, "
                + requests + " tile requests");
        for (String request : TileServer.tileRequests()) {
            System.out.println("map: tile request " + request);
        }
        System.out.println("map: PNG written to " + png);
        // Controller calls chain, taking the activity down in lifecycle order after the PNG is
        // written.
        activity.pause().stop().destroy();
    }

    /** The intent that opens the example activity on the centre, zoom and map type. */
    public static Intent intent(final double lat, final double lon, final int zoom,
            final boolean satellite) {
        // The same extra names InteractStart passes, plus satellite.
        return new Intent(RuntimeEnvironment.getApplication(), ExampleMapActivity.class)
                .putExtra("lat", lat).putExtra("lon", lon).putExtra("zoom", zoom)
                .putExtra("satellite", satellite);
    }

    /** The example activity, created, resumed and laid out on the centre, zoom and map type. */
    public static ActivityController<ExampleMapActivity> open(final double lat, final double lon,
            final int zoom, final boolean satellite) {
        // bindService's onServiceConnected, then the first layout, come through the main looper.
        final ActivityController<ExampleMapActivity> activity = Robolectric
                .buildActivity(ExampleMapActivity.class, intent(lat, lon, zoom, satellite)).setup();
        // setup() alone leaves the queued service connection and first layout unrun; idling runs
        // them before the view is used.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The MapView drawn now (after the main looper's pending work) into a new bitmap. */
    public static Bitmap draw(final MapView view) {
        shadowOf(Looper.getMainLooper()).idle();
        // Sized to the view as it is now; a view with zero width or height makes createBitmap
        // throw IllegalArgumentException.
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static void writePng(final Bitmap bitmap, final File file) throws IOException {
        // mkdirs' result is ignored; if the directory cannot be made, the FileOutputStream
        // constructor throws FileNotFoundException.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
