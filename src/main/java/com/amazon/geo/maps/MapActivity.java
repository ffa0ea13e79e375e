package com.amazon.geo.maps;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.amazon.platform.geo.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * MapActivity is responsible for initializing and tearing down the map tile manager, the
 * locale defaults and the metrics used by its MapView.
 * In all other ways it should behave like a normal activity.
 * 
 * Like all base activities it supports overriding save state, onCreate, onResume, and onPause.
 * In all of these scenarios subclasses should call through to the base implementation.
 * @see android.app.Activity
 * 
 */
public abstract class MapActivity extends Activity {
    private static final String TAG = "Map-MapActivity";
    private static final boolean DEBUG = false;
    
    static final String MAP_VIEW_STATE = "MapViewState";

    private MapControlContext mApplicationContext;
    
    private MapView mMapView;
    
    // Leaf classes should override this if they contain a map view.
    protected boolean isLocationDisplayed() {
        return false;
    }
    
    // Leaf classes should override this if they contain a map view with a route displayed.
    protected abstract boolean isRouteDisplayed();
  
    /**
     * Initializes the tile manager, the locale defaults and the metrics used by the MapView.
     * @param savedInstanceState if the activity is being re-initialized after previously being shut
     * down then this Bundle contains the data it most recently supplied in onSaveInstanceState. 
     * Otherwise it is null.
     * @see android.app.Activity#onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        onCreate_AmazonInternal();
    }
    
    /**
     * @see android.app.Activity#onDestroy
     */
    @Override
    protected void onDestroy() {
        // The tile manager is closed and the geo device service disconnected before the base
        // onDestroy runs.
        TileManager.getInstance().close();
        
        getApplicationContext_AmazonInternal().getGeoDeviceService().disconnect();
        
        super.onDestroy();
    }

    /**
     * This is called when the activity is 'singleTop' and onResume is called. This is where intent
     * parameters should be handled.
     * 
     * @see android.app.Activity#onNewIntent
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * @see android.app.Activity#onPause
     */
    @Override
    protected void onPause() {
        // The session timer is stopped, the map view paused and the bitmap store cleared before
        // the base onPause runs.
        onPause_AmazonInternal();
        
        super.onPause();
    }

    /**
     * @see android.app.Activity#onResume
     */
    @Override
    protected void onResume() {
        // Language and metrics are updated before the base onResume runs.
        onResume_AmazonInternal();
        
        super.onResume();
    }
    
    void onCreate_AmazonInternal() {
        // The tile manager is initialized first because the locator used on the next lines belongs
        // to it.
        TileManager.getInstance().init(getApplicationContext_AmazonInternal()); 

        // Pass the platform's PPI parameter on to the tile locator
        PackageManager packageManager = getPackageManager();        
        // The PPI string is read from the resources of the platform package, not from this
        // application's own resources. Without that package the locator keeps its PPI.
        CharSequence ppiParameter = packageManager.getText(MapConstants.AMAZON_PLATFORM_PACKAGE, R.string.ppi_param, null);
        if (ppiParameter != null) {
            TileManager.getLocator().setPpiParameter(ppiParameter.toString());
        }
        
        // Set the default country from the current locale
        String country = Locale.getDefault().getCountry();
        // An unrecognized country leaves LocaleDefaults on NO_COUNTRY.
        LocaleDefaults.setCountry_AmazonInternal(country);

        MetricsHelper.init(getApplicationContext_AmazonInternal());
    }
    
    void onResume_AmazonInternal() {
        // Update TileManager with the locale's language if it changed
        String language = Locale.getDefault().getLanguage();
        // The language is checked on every resume, so a locale change made while paused reaches
        // the locator. The locator is only updated when the language differs.
        if (!TileManager.getLocator().getLanguage().equals(language)) {
            TileManager.getLocator().setLanguage(language);
        }

        // This timer name must match the one stopped in onPause_AmazonInternal.
        MetricsHelper.startGlobalAndPerAppTimers("session-duration");

        MetricsHelper.incrementGlobalAndPerAppCounters("session-count");

        String hourMetric = getHourMetric();
        MetricsHelper.incrementGlobalAndPerAppCounters(hourMetric);
    }

    /**
     * The hour comes from the device's local time and runs from 0 to 23. For example, a resume at
     * 14:05 yields "session-start-hour-14".
     */
    private String getHourMetric() {
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        return "session-start-hour-" + hour;
    }
    
    void onPause_AmazonInternal() {
        MetricsHelper.stopGlobalAndPerAppTimers("session-duration");
        
        // This stays null until a MapView registers through setMapView_AmazonInternal.
        if (mMapView != null) {
            mMapView.onPause_AmazonInternal();
        }

        BitmapMemoryStore.getInstance().clear();

        MetricsHelper.recordGlobalAndPerAppMetricEvents();
    }
    
    /**
     * Only one MapView may register per activity; a second registration throws.
     */
    void setMapView_AmazonInternal(MapView mapView) {
        if (mMapView != null) {
            throw new IllegalStateException("A MapActivity may not contain more than one MapView");
        }
        else {
            mMapView = mapView;
        }
    }
    
    /**
     * The wrapper is created lazily around the application context and reused on later calls,
     * unless it is replaced through the setter.
     */
    MapControlContext getApplicationContext_AmazonInternal() {
        if (mApplicationContext == null) {
            mApplicationContext = new MapControlContext(getApplicationContext());
        }
        return mApplicationContext;
    }
    
    /*package*/void setApplicationContext_AmazonInternal(MapControlContext applicationContext) {
        mApplicationContext = applicationContext;
    }
}
