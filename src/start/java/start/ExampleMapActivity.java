/*
 * Builds the map view in code, makes it the whole content, then applies an optional start position
 * from the intent.
 */
package start;

import android.os.Bundle;

import com.amazon.geo.maps.GeoPoint;
import com.amazon.geo.maps.MapActivity;
import com.amazon.geo.maps.MapView;

/**
 * The example app's screen: one MapView filling a MapActivity, taking touches. The intent's extras "lat" and
 * "lon" (degrees), "zoom" and "satellite" choose what it shows first.
 */
public class ExampleMapActivity extends MapActivity {

    private MapView mMapView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMapView = new MapView(this, "example");
        // A map made in code takes touches only when the app says so.
        mMapView.setClickable(true);
        setContentView(mMapView);
        final Bundle extras = getIntent().getExtras();
        // Only "lat" gates this block; a missing "lon", "zoom" or "satellite" reads as 0.0, 0 or
        // false.
        if (extras != null && extras.containsKey("lat")) {
            // Degrees become whole millionths, truncated toward zero: 12.5 becomes 12500000.
            mMapView.getController().setCenter(new GeoPoint(
                    (int) (extras.getDouble("lat") * 1e6), (int) (extras.getDouble("lon") * 1e6)));
            mMapView.getController().setZoom(extras.getInt("zoom"));
            mMapView.setSatellite(extras.getBoolean("satellite"));
        }
    }

    @Override
    protected boolean isRouteDisplayed() {
        // No route is drawn on this screen, so it always answers false.
        return false;
    }

    public MapView getMapView() {
        return mMapView;
    }
}
