/*
 * Builds the example map activity centred at 47.6, -122.3 at zoom 12, then drives its MapView the
 * way a user and an app would. It moves the map through its controller and by a touch drag, lays
 * out a child view, taps an itemized overlay, feeds a GPS fix to a MyLocationOverlay, and saves
 * the map's state, printing what each step produced. The static fields are shared by run and the
 * helpers frames and touch, so run must assign sActivity and sMap before either helper is called.
 * frames advances the main looper in 50 ms steps and draws the window each step, so animations,
 * layout and location callbacks get to run.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.amazon.geo.maps.GeoPoint;
import com.amazon.geo.maps.ItemizedOverlay;
import com.amazon.geo.maps.MapView;
import com.amazon.geo.maps.MyLocationOverlay;
import com.amazon.geo.maps.OverlayItem;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The map interaction part of the start: the example app's map driven as a user and an app
 * would, through MapController, touches, overlays, a location fix and the saved state.
 */
public final class InteractStart {

    /**
     * Assigned at the start of run; frames and touch read it and this class never clears it.
     */
    private static ActivityController<ExampleMapActivity> sActivity;
    private static MapView sMap;
    /**
     * Made on the first frames call at the decor view's size at that moment, then reused for every
     * later frame.
     */
    private static Canvas sScreen;

    private InteractStart() {
    }

    /** Runs the interaction jobs on the example app's map and prints what each produced. */
    public static void run(Host host) {
        // setup() takes the activity through create, start and resume, so the map is laid out with
        // a size before it is read below.
        sActivity = Robolectric.buildActivity(ExampleMapActivity.class, new Intent(host.app,
                ExampleMapActivity.class).putExtra("lat", 47.6).putExtra("lon", -122.3)
                .putExtra("zoom", 12)).setup();
        sMap = sActivity.get().getMapView();
        System.out.println("map " + sMap.getWidth() + "x" + sMap.getHeight() + " centre "
                + sMap.getMapCenter() + " zoom " + sMap.getZoomLevel());

        // Zooms in one level while keeping the map point under pixel (40, 60) on that pixel, so
        // the centre moves as well as the zoom.
        sMap.getController().zoomInFixing(40, 60);
        System.out.println("zoomInFixing(40, 60): zoom " + sMap.getZoomLevel() + " centre "
                + sMap.getMapCenter());
        sMap.getController().scrollBy(50, -20);
        System.out.println("scrollBy(50, -20): centre " + sMap.getMapCenter());
        // The animation advances only as the main looper runs, so the callback prints during
        // frames(1200); MapControllerTest shows such an animation is unfinished after 500 ms and
        // done after 1100.
        sMap.getController().animateTo(new GeoPoint(47250000, -122450000),
                () -> System.out.println("animateTo done: centre " + sMap.getMapCenter()));
        frames(1200);

        // Down at (100, 100), move to (160, 140) and up there make a drag of (60, 40); each touch
        // first sleeps 200 ms, so the three events get increasing times.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 160, 140);
        touch(MotionEvent.ACTION_UP, 160, 140);
        System.out.println("drag by (60, 40): centre " + sMap.getMapCenter());
        System.out.println("projection: centre pixel "
                + sMap.getProjection().toPixels(sMap.getMapCenter(), null) + ", spans "
                + sMap.getLatitudeSpan() + " x " + sMap.getLongitudeSpan());

        // The geo point that lies under pixel (120, 200) now; the pin's layout params anchor it
        // there, and the overlay item below uses the same point.
        final GeoPoint place = sMap.getProjection().fromPixels(120, 200);
        final View pin = new View(sActivity.get());
        sMap.addView(pin, new MapView.LayoutParams(20, 30, place,
                MapView.LayoutParams.BOTTOM_CENTER));
        // One 50 ms step lets the pending layout place the pin before its left and top are read.
        frames(50);
        System.out.println("child at " + place + ": " + pin.getLeft() + "," + pin.getTop());

        final ShapeDrawable marker = new ShapeDrawable();
        marker.setIntrinsicWidth(20);
        marker.setIntrinsicHeight(20);
        // A one-item overlay; size() is 1 and createItem returns the same item at place for every
        // index.
        final ItemizedOverlay<OverlayItem> places = new ItemizedOverlay<OverlayItem>(
                marker) {
            {
                // Called in the initializer, after the super constructor, because
                // ItemizedOverlayTest shows getItem throws IllegalStateException until populate()
                // has run.
                populate();
                setOnFocusChangeListener((overlay, focus) ->
                        System.out.println("focus: " + focus.getTitle()));
                // Bounds from -10 to 10 across and -20 to 0 down stand the marker on its point, so
                // the tap at (120, 190), 10 px above the point at (120, 200), lands inside it and
                // prints onTap(0) and the focus title.
                marker.setBounds(-10, -20, 10, 0);
            }

            @Override
            protected OverlayItem createItem(int i) {
                return new OverlayItem(place, "place", "a tapped place");
            }

            @Override
            public int size() {
                return 1;
            }

            @Override
            protected boolean onTap(int index) {
                System.out.println("onTap(" + index + ")");
                return true;
            }
        };
        sMap.getOverlays().add(places);
        touch(MotionEvent.ACTION_DOWN, 120, 190);
        touch(MotionEvent.ACTION_UP, 120, 190);

        final LocationManager locations =
                (LocationManager) sActivity.get().getSystemService(Context.LOCATION_SERVICE);
        // The shadow LocationManager reports GPS as enabled, so enableMyLocation has a provider to
        // listen to and its printed result reflects that.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final MyLocationOverlay me = new MyLocationOverlay(sActivity.get(), sMap);
        sMap.getOverlays().add(me);
        // Registered before enabling, so the runnable is in place when the first fix arrives.
        me.runOnFirstFix(() -> System.out.println("first fix"));
        System.out.println("enableMyLocation: " + me.enableMyLocation());
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.6);
        fix.setLongitude(-122.3);
        fix.setAccuracy(30);
        // The simulated fix goes to the registered listeners; frames(50) runs the looper work it
        // queues, and SystemClock.sleep advances the clock by 100 ms before getMyLocation is read.
        shadowOf(locations).simulateLocation(fix);
        frames(50);
        SystemClock.sleep(100);
        System.out.println("my location: " + me.getMyLocation());
        me.disableMyLocation();

        final Bundle state = new Bundle();
        // Only the MapView's own state is written into the bundle; the activity's saved state is
        // not involved.
        sMap.onSaveInstanceState(state);
        System.out.println("saved state: " + state);
        sActivity.pause();
        // Read after pause(); File.length() is 0 when the file does not exist.
        System.out.println("map state file: "
                + sActivity.get().getFileStreamPath("DATA_Preferences").length() + " bytes");
        sActivity.stop().destroy();
    }

    /**
     * Steps in 50 ms increments until ms is covered, so ms is rounded up: 1200 gives 24 steps, 75
     * gives 2, and 0 or less gives none.
     */
    private static void frames(int ms) {
        final View decor = sActivity.get().getWindow().getDecorView();
        if (sScreen == null) {
            sScreen = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                    Bitmap.Config.ARGB_8888));
        }
        for (int t = 0; t < ms; t += 50) {
            // Runs every main-looper message due within the next 50 ms, which is what moves
            // animations and delivers callbacks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(sScreen);
        }
    }

    /**
     * Each event starts its own down time at the current uptime rather than reusing the
     * ACTION_DOWN's time, and its meta state is 0.
     */
    private static void touch(int action, float x, float y) {
        // The 200 ms sleep advances the clock, so consecutive touches never share a timestamp.
        SystemClock.sleep(200);
        final long now = SystemClock.uptimeMillis();
        sMap.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
