package com.amazon.geo.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.amazon.platform.geo.R;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class extends {@link Overlay} and its task is to draw the user location on the map. <p> 
 * It is also possible to show a compass in the top-left corner of the map showing the user 
 * orientation (whether the device is pointing north, south, east or west). <p>
 * Note:
 * In order to be able to see your location on the map you have to enable it.
 * 
 * For example, if you want to show your current position on the map: <p>
 * <pre>
 * {@code MyLocationOverlay MyLocation= new MyLocationOverlay(this,v);
 *  v.getOverlays().add(MyLocation);
 *  MyLocation.enableMyLocation();
 *  v.invalidate();
 * }
 * </pre>
 */
public class MyLocationOverlay extends Overlay implements SensorListener, LocationListener, Overlay.Snappable{
	/**
	 * Log tag and debug switch; neither is read anywhere in this class.
	 */
	private static final String TAG = "Map-MyLocationOverlay";
	private static final boolean DEBUG = false;

	// Resource based defaults
	private static final int MY_LOCATION_ACCURACY_CIRCLE_COLOR = 0xFFFF9900;
	/**
	 * Radius used only while no fix is stored; once a fix exists, its accuracy sets the radius.
	 */
	private static final int MY_LOCATION_DEFAULT_ACCURACY = 250;
	/**
	 * Minimum accuracy-circle radius in pixels; anything smaller is drawn as no circle at all.
	 */
	private static final int MY_LOCATION_ACCURACY_CIRCLE_THRESHOLD = 20;
	private static final int MAX_ALPHA = 255;
	private static final int MY_LOCATION_ACCURACY_CIRCLE_BOUNDARY_WIDTH = 4;
	/**
	 * Fill alpha out of MAX_ALPHA; 77/255 is about 30% opacity.
	 */
	private static final int MY_LOCATION_ACCURACY_CIRCLE_ALPHA = 77;

	// Internal default values used by this Overlay
	/**
	 * One second.
	 */
	private static final long LOCATION_GPS_MINTIME_MSECS = 1000;
	
	/**
	 * Ten seconds.
	 */
	private static final long LOCATION_GPS_STALE_MSECS = 10000;
	
	/**
	 * Fifteen seconds.
	 */
	private static final long LOCATION_NETWORK_MINTIME_MSECS = 15000;

	/**
	 * Zero
	 */
	private static final long LOCATION_GPS_MINDISTANCE_METERS = 0;
	
	/**
	 * Zero
	 */
	private static final long LOCATION_NETWORK_MINDISTANCE_METERS = 0;

	// Private members needed for the location and compass functionality
	private final Context mContext;
	private final LocationManager mLocationManager;
	private final SensorManager mSensorManager;
	private final MapView mMapView;
	private final Paint mPaint;
	/**
	 * Null until the first orientation reading arrives. While null, the compass is not drawn and
	 * getOrientation() returns NaN.
	 */
	private volatile Float mOrientation;
	private Drawable mLocationDrawable;
	private Bitmap mCompassBase;
	private Bitmap mCompassArrow;
	/**
	 * Wall-clock time at which the last GPS fix was received, not the fix's own timestamp. Network
	 * fixes are judged stale against it.
	 */
	private volatile long mLastGpsTime;
	private final AtomicBoolean mMyLocationEnabled = new AtomicBoolean();
	private final AtomicBoolean mCompassEnabled = new AtomicBoolean();
	/**
	 * Location updates arrive on the main looper. Atomic so that draw and the getters always read
	 * one whole Location.
	 */
	private final AtomicReference<Location> mMyLocation = new AtomicReference<Location>();
	
	/**
	 * Pending first-fix callback. Read and written only while holding this object's lock.
	 */
	private Runnable mRunOnFirstFix;

	/**
	 * Constructor for the MyLocationOverlay class. 
	 * @param context The related context.
	 * @param mapView The MapView linked to this overlay. 
	 */
	MyLocationOverlay(Context context, MapView mapView, boolean register) {
		if (null == context) {
			throw new IllegalArgumentException("null context");
		}
		if (null == mapView) {
			throw new IllegalArgumentException("null mapView");
		}

		this.mContext = context;
		this.mMapView = mapView;
		this.mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		this.mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		this.mPaint = new Paint();
		this.mPaint.setAntiAlias(true);
	}

	/**
	 * Only this constructor loads the marker and compass images; the package-private one leaves
	 * them null.
	 */
	public MyLocationOverlay(Context context, MapView mapView) {
		this(context, mapView, true);
		
		//loading resources
		mLocationDrawable = ResourceHelper.loadDrawable(context, R.drawable.geo_current_position);
		mCompassBase = ResourceHelper.loadBitmap(context, R.drawable.geo_compass_base);
		mCompassArrow = ResourceHelper.loadBitmap(context, R.drawable.geo_compass_arrow);
	}
	
	/**
	 * This method enables the compass orientation.
	 * The compass has to be enabled if you want to see the user orientation.
	 * @return true if the compass is correctly enabled.
	 */
	public boolean enableCompass() {
		// compareAndSet makes repeated enable calls register the sensor listener only once.
		if (mCompassEnabled.compareAndSet(false, true)) {
			registerListener();
		}
		return true;
	}

	/**
	 * Disables the compass orientation.
	 */
	public void disableCompass() {

		// Unregisters only if the compass was enabled, so repeated disables are harmless.
		if (mCompassEnabled.compareAndSet(true,false)) {
			unregisterListener();
		}
	}

	/**
	 * Indicates is the compass is enabled.
	 * @return ture if the compass is enabled.
	 */
	public boolean isCompassEnabled() {
		return mCompassEnabled.get();
	}

	/**
	 * This method enables the user location.
	 */
	public boolean enableMyLocation() {
		// Returns false, and clears the enabled flag, when neither provider is on. Updates are
		// delivered on the main looper whatever thread calls this.
		boolean requested = false;

		boolean gpsAvail = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkAvail = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!gpsAvail && !networkAvail) {
			Log.w(TAG, "enableMyLocation - neither gps nor network available");
		}

		Location newestFix = null;
		if (networkAvail) {
			requested = true;

			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 
			        LOCATION_NETWORK_MINTIME_MSECS, LOCATION_NETWORK_MINDISTANCE_METERS, this, Looper.getMainLooper());

			Location lastFix = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			newestFix = newestLocation_AmazonInternal(newestFix, lastFix);
		}
		if (gpsAvail) {
			requested = true;

			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
			        LOCATION_GPS_MINTIME_MSECS, LOCATION_GPS_MINDISTANCE_METERS, this, Looper.getMainLooper());

			Location lastFix = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// Network is checked first and GPS second, so when both last fixes have the same time
			// the GPS one wins (ties return the second argument).
			newestFix = newestLocation_AmazonInternal(newestFix, lastFix);
		}

		// Populate the location synchronously using the latest known newestFix from either or both providers
		updateLocation(newestFix);

		// Set only after seeding, so draw does not show a location before one is stored.
		mMyLocationEnabled.set(requested);
		return requested;
	}

	/**
	 * This method disables the user location.
	 */
	public void disableMyLocation() {
		// One listener serves both providers, so this stops both. The stored fix is kept but no
		// longer drawn.
		mLocationManager.removeUpdates(this);
		mMyLocationEnabled.set(false);
	}

	/**
	 * This method is called whenever the device compass updates its values.
	 * Together the sensor values are contained in the sensor[] array.
	 * It represent the degree which device is pointing too. This is only applicable to orientation sensors.
	 */
	public void onSensorChanged(int sensor, float[] values) {
		if (sensor == SensorManager.SENSOR_ORIENTATION) {
			// In our situation we are only interested in the first angle because we only want
			// update when the orientation is horizontal (and we only have one angle)
			if (null != values && values.length > 0) {
				// values[0] is the azimuth in degrees; it is rotated against in drawCompass.
				mOrientation = values[0];
				mMapView.invalidate();
			}
		}
	}

	/**
	 * Called whenever the accuracy of the compass changes.
	 * This is a no-op implementation as we do not need the accuracy for the compass.
	 */
	public void onAccuracyChanged(int sensor, int accuracy) {
		// Nothing to do
	}

	/**
	 * This method is invoked by the system when the location changes.
	 */
	public void onLocationChanged(Location location) {
		// The first-fix callback and redraw happen only when the stored location changed in a way
		// that needs a redraw.
		if (updateLocation(location)) {
			notifyFirstFix();

			mMapView.invalidate();
		}
	}

	/**
	 * Returns the main location update logic as a boolean in fact indicating whether an invalidation is
	 * deemed to be necessary or not.
	 * This logic is optimized to guarantee a quick drawing to the detriment of not using the actual current location.
	 * @param location The location to set
	 * @excludeFromDocs
	 */
	private boolean updateLocation(final Location location) {
		// Rules: the first fix is always taken. A fix from the same provider always replaces the
		// stored one. GPS replaces network. Network replaces GPS only after more than
		// LOCATION_GPS_STALE_MSECS without a GPS fix. Other provider pairs always replace. A null
		// location changes nothing and returns false.
		boolean bInvalidationIsRequired = false;
		if (location != null) {
			// If this is the first GPS or an update from the same provider then the latest fix wins
			// Otherwise ignore NETWORK unless the GPS fix is stale
			
			final String newProvider = location.getProvider();
			final long nowInMsecs = System.currentTimeMillis();
			
			// Update the last Gps time
			if (newProvider.equals(LocationManager.GPS_PROVIDER)) {
				// Recorded before the checks below, so any GPS fix, kept or not, restarts the
				// staleness window.
				mLastGpsTime = nowInMsecs;
			}

			final Location currentMyLocation = mMyLocation.get();
			if (currentMyLocation == null) {
				// First fix
				mMyLocation.set(location);
				bInvalidationIsRequired = true;

			} else {
				// If this is an update from the same provider OR a different provider and we haven't
				// had a GPS fix recently then use it instead

				final String oldProvider = currentMyLocation.getProvider();

				if (!newProvider.equals(oldProvider)) {

					if (oldProvider.equals(LocationManager.NETWORK_PROVIDER)
							&&
							newProvider.equals(LocationManager.GPS_PROVIDER)) {
						// GPS Fix is better than a previous NETWORK Fix.
						mMyLocation.set(location);

						bInvalidationIsRequired = true;
					} else if (oldProvider.equals(LocationManager.GPS_PROVIDER)
							&&
							newProvider.equals(LocationManager.NETWORK_PROVIDER)) {
						// NETWORK Fix is not necessarily worse than a previous GPS Fix if the GPS Fix is stale
						if (nowInMsecs - mLastGpsTime > LOCATION_GPS_STALE_MSECS) {
							// Last GPS Fix is stale, so we will use the NETWORK Fix.
							mMyLocation.set(location);

							bInvalidationIsRequired = true;
						}

					} else {
						MetricsHelper.incrementGlobalAndPerAppCounters("logWTF.MyLocationOverlay.updateLocation.unknownLocationProvider");
						mMyLocation.set(location);
						bInvalidationIsRequired = true;
					}
				} else {
					// The fix is stored even when nothing visible changed, for example a newer
					// time at the same position; only the redraw is skipped.
					bInvalidationIsRequired = 
						// Note these are positional changes (vs orientation changes)
						location.getLatitude() != currentMyLocation.getLatitude() 
						|| location.getLongitude() != currentMyLocation.getLongitude()
						|| location.getAccuracy() != currentMyLocation.getAccuracy();

					// Just update the location
					mMyLocation.set(location);
				}
			}
		}

		return bInvalidationIsRequired;
	}

	/**
	 * Runs the callback on a new thread, then clears it, so it fires at most once.
	 */
	private synchronized void notifyFirstFix() {
		if (null != mRunOnFirstFix) {
			new Thread(mRunOnFirstFix).start();
			mRunOnFirstFix = null;
		}
	}

	/**
	 * This method is invoked by the system when the state of the provider has changed.
	 */
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Nothing to do.
	}
	
	/**
	 * This method is invoked by the system when the provider gets enabled.
	 */
	public void onProviderEnabled(String provider) {
		// Nothing to do.
	}
	
	/**
	 * This method is invoked by the system when the provider gets disabled.
	 */
	public void onProviderDisabled(String provider) {
		// Nothing to do.
	}
	
	/**
	 * Returning false means this overlay never takes part in snapping.
	 */
	public boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView) {
		// MyLocationOverlay provides no SnapToItem function
		return false;
	}

	public boolean onTap(GeoPoint p, MapView mapView) {

		boolean wasTapped = false;

		if ((null != p) && (null != mapView) && (null != getMyLocation())) {

			// Translate the current myLocation for this overlay to screen coordinates
			Point myLocationPixelPoint = mapView.getProjection().toPixels(getMyLocation(), null);
			// Translate the the (input) tap location to screen coordinates
			Point geoPointPixelPoint = mapView.getProjection().toPixels(p, null);

			// Screen distance in pixels between the tap and the marker.
			int distanceOfTapFromLocation =   getDistanceBetweenPoints_AmazonInternal( geoPointPixelPoint, myLocationPixelPoint) ; 
			// Inclusive radius: a tap 30 px away dispatches, one 31 px away does not.
			int tapSensativity = MapConstants.LOCATION_TAP_FUDGE_FACTOR;

			// If tap was within tapSensitivity radius send it to the dispatchTap method
			if (distanceOfTapFromLocation <= tapSensativity) {

				wasTapped = this.dispatchTap();

			}

		}

		return wasTapped;
	}

	/**
	 * Provides a default single tap handler.
	 * Derived classes can override this in order to create a meaningful handler.
	 */
	protected boolean dispatchTap() {
		// Default reports the tap as not handled.
		return false;
	}

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		// Nothing is drawn in the shadow pass.
		if (!shadow) {
			final Location lastFix = mMyLocation.get();
			if (null != lastFix) {
				if (mMyLocationEnabled.get()) {
					// A stored fix is drawn only while location is enabled.
					drawMyLocation(canvas, mapView, lastFix, new GeoPoint(lastFix), when);
				}
			}
			final Float myOrientation = mOrientation;
			if (mCompassEnabled.get() && myOrientation != null) {
				drawCompass(canvas, myOrientation);
			}
		}
		return false;
	}

	/**
	 * Draws the "my location" circle on the Canvas. 
	 * The size of this circle depend on the accuracy of the location.
	 * @param canvas the canvas.
	 * @param mapView the mapView.
	 * @param lastFix the new Location.
	 * @param myLocation the location where to draw the circle.
	 * @param when the drawing time.
	 */
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		Projection pj = mapView.getProjection();

		Point mylocationPoint = pj.toPixels(myLocation, null);

		// Paint the outer ring.
		mPaint.setColor(MY_LOCATION_ACCURACY_CIRCLE_COLOR);
		// setColor also sets alpha from the color (0xFF here), so alpha must be set after it.
		mPaint.setAlpha(MY_LOCATION_ACCURACY_CIRCLE_ALPHA);
		mPaint.setStyle(Paint.Style.FILL);
		int myAccuracyCircleRadius = getAccuracyCircleRadius();

		// Zero means the circle would be below the pixel threshold, so the fill and ring are both
		// skipped.
		if (0 != myAccuracyCircleRadius) {
			// First paint the outer circle (less alpha)
			canvas.drawCircle(mylocationPoint.x, mylocationPoint.y, myAccuracyCircleRadius, mPaint);

			mPaint.setAlpha(MAX_ALPHA);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(MY_LOCATION_ACCURACY_CIRCLE_BOUNDARY_WIDTH);
			// Opaque stroked ring drawn over the translucent fill. The paint is left in stroke
			// style, which is why every draw sets color, alpha and style again first.
			canvas.drawArc(getRectangleForCircle(mylocationPoint, myAccuracyCircleRadius), 0, 360, false, mPaint);
		}

		// Paint the image that denotes the location.
		canvas.save();
		// The drawable's bounds are centered on the origin, so translating to the point centers
		// the marker on the location.
		canvas.translate(mylocationPoint.x, mylocationPoint.y);
		mLocationDrawable.draw(canvas);
		canvas.restore();
	}

	/**
	 * Returns a rectangle for a circle defined by the input parameters.
	 * 
	 * @param point
	 * @param myAccuracyCircleRadius
	 * @return the rectangle
	 */
	private RectF getRectangleForCircle(Point point, int myAccuracyCircleRadius) {
		return new RectF(
				point.x - myAccuracyCircleRadius, point.y - myAccuracyCircleRadius,
				point.x + myAccuracyCircleRadius, point.y + myAccuracyCircleRadius);
	}

	private int getAccuracyCircleRadius() {
		int accuracyCircleRadius = MY_LOCATION_DEFAULT_ACCURACY;
		Location myLocation = mMyLocation.get();
		if (null != myLocation) {
			// Accuracy in meters converted to pixels; a result of 19.9 px truncates to 19 and then
			// falls under the threshold, giving 0.
			accuracyCircleRadius = (int) mMapView.getProjection().metersToEquatorPixels(myLocation.getAccuracy());
			if (accuracyCircleRadius < MY_LOCATION_ACCURACY_CIRCLE_THRESHOLD) {
				accuracyCircleRadius = 0;
			}
		}
		return accuracyCircleRadius;
	}

	/**
	 * Draws the compass on the passed canvas.
	 * This  in in the top left corner of the map and shows the user orientation.
	 * @param canvas the canvas. 
	 * @param bearing the orientation in degrees; the arrow is rotated by its negative.
	 */
	protected void drawCompass(Canvas canvas, float bearing) {
		// Draw base of compass

		// Draw top-left
		Point compassBasePointTopLeftOnScreen = new Point(0, 0);
		// The compass sits at the canvas top-left corner. With a 100x100 base and a 20x80 arrow,
		// the arrow's top-left is (40,10) and it rotates about (50,50).
		Point compassBaseCenterOnScreen = new Point(mCompassBase.getWidth()/2, mCompassBase.getHeight()/2);

		canvas.drawBitmap(mCompassBase, compassBasePointTopLeftOnScreen.x, compassBasePointTopLeftOnScreen.y, null);

		Point arrowCenterPoint = new Point(mCompassArrow.getWidth()/2, mCompassArrow.getHeight()/2);

		//now we have to re-scale the point in the same scale of the screen
		Point arrowPointTopLeftOnScreen = new Point(compassBaseCenterOnScreen.x - arrowCenterPoint.x, compassBaseCenterOnScreen.y - arrowCenterPoint.y);

		//let's save the current canvas to draw only the arrow in this rotation
		canvas.save();
		canvas.rotate(-bearing, compassBaseCenterOnScreen.x, compassBaseCenterOnScreen.y);

		// TRANSPARENT would leave alpha 0, and the paint's alpha scales bitmap drawing, so alpha
		// is reset to full afterwards.
		mPaint.setColor(Color.TRANSPARENT);
		mPaint.setAlpha(MAX_ALPHA);

		//rotate the drawing
		canvas.drawBitmap(mCompassArrow, arrowPointTopLeftOnScreen.x, arrowPointTopLeftOnScreen.y, mPaint);

		//load the original matrix
		canvas.restore();
	}

	/**
	 * Returns the current device location as a geographical coordinate.
	 * @return The last GeoPoint fix or null if the user location is not known.
	 * @excludeFromDocs
 	 */
	public GeoPoint getMyLocation() {
		final Location myLocation = mMyLocation.get();
		// A new GeoPoint is built on every call.
		return (null == myLocation)?null:new GeoPoint(myLocation);
	}

	/**
	 * Returns the current device location as a native Android Location structure. 
	 * @return The last fix or null if the user location is not known.
	 */
	public Location getLastFix() {
		// Returns the stored Location object itself.
		return mMyLocation.get();
	}

	/**
	 * Returns the device orientation.
	 * Can be 0 degrees (North), 90 degrees (East), 180 degrees (South), 270 degrees (West) and all values in between.
	 * @return The device orientation or NaN if it could not be determined.
	 * @excludeFromDocs
	 */
	public float getOrientation() {
		final Float myOrientation = mOrientation;
		return (null == myOrientation)?Float.NaN:myOrientation.floatValue();
	}

	/**
	 * Indicates if the user location is enabled or not.
	 * This is by default set to false.
	 * @return True if the user location is enabled, false otherwise.
	 */
	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled.get();
	}

	/**
	 * This method set the code to call when the first location fix has been obtained. <p> If a fix is already
	 * known the code is run immediately on the calling thread; otherwise a new thread is created to execute it
	 * once the first fix arrives.
	 * @param runOnFirstFix the code to run.
	 * @return true if the first location fix has been already obtained.
	 * @excludeFromDocs
	 */
	public boolean runOnFirstFix(Runnable runOnFirstFix) {
		// With a fix already known, the callback runs synchronously on the caller and any pending
		// callback is dropped. Otherwise it replaces any earlier pending one, so only the last is
		// kept.
		if (null != mMyLocation.get()) {
			runOnFirstFix.run();
			synchronized (this) {
				mRunOnFirstFix = null;
			}
			return true;
		} else {
			synchronized (this) {
				mRunOnFirstFix = runOnFirstFix;
			}
			return false;
		}
	}

	private void registerListener() {
		// SENSOR_DELAY_UI rate; each reading triggers a map redraw.
		mSensorManager.registerListener(this, SensorManager.SENSOR_ORIENTATION, SensorManager.SENSOR_DELAY_UI);
	}

	private void unregisterListener() {
		mSensorManager.unregisterListener(this, SensorManager.SENSOR_ORIENTATION);
	}

	/**
	 * Returns the newer of the two locations.
	 * @param loc1 (Location) can be null
	 * @param loc2 (Location) can be null
	 * @return (Location) either the loc1, loc2, or null (if both inputs were null).
	 */
	static Location newestLocation_AmazonInternal(Location loc1, Location loc2) {
		// When both are non-null and have equal times, loc2 is returned.
		Location newestFix = loc2;
		if (null != loc1) {
			if (null == loc2) {
				newestFix = loc1;
			} else if (loc1.getTime() > loc2.getTime()) {
				newestFix = loc1;
			}
		}
		return newestFix;
	}


	/**
	 * For unit tests
	 * @param location
	 * @excludeFromDocs
	 */
	void setLastFix_AmazonInternal(Location location) {
		mMyLocation.set(location);
	}

	/**
	 * For unit tests
	 * @param myOrientation
	 * @excludeFromDocs
	 */
	void setOrientation_AmazonInternal(Float myOrientation) {
		this.mOrientation = myOrientation;
	}

	/**
	 * For unit tests
	 * @param compassEnabled
	 * @excludeFromDocs
	 */
	void setIsCompassEnabled_AmazonInternal(boolean compassEnabled) {
		mCompassEnabled.set(compassEnabled);
	}

	/**
	 * For unit tests
	 * @param myLocationEnabled
	 * @excludeFromDocs
	 */
	void setIsMyLocationEnabled_AmazonInternal(boolean myLocationEnabled) {
		this.mMyLocationEnabled.set(myLocationEnabled);
	}

	/**
	 * For unit testing.
	 * @excludeFromDocs
	 */
	synchronized Runnable getRunOnFirstFix_AmazonInternal() {
		return mRunOnFirstFix;
	}

	/**
	 * For unit testing.
	 * @param runOnFirstFix
	 * @excludeFromDocs
	 */
	synchronized void setRunOnFirstFix_AmazonInternal(Runnable runOnFirstFix) {
		mRunOnFirstFix = runOnFirstFix;
	}

	/**
	 * For unit testing.
	 * @return LOCATION_GPS_STALE_MSECS
	 * @excludeFromDocs
	 */
	static long getLocationGpsStaleMsecs_AmazonInternal() {
		return LOCATION_GPS_STALE_MSECS;
	}


	/**
	 * Simple distance calculation utility.
	 * 
	 * Simply calculates the distance between the two points.
	 * 
	 * @param p1
	 * @param p2
	 * @return distance between the two points in pixels
	 */
	int getDistanceBetweenPoints_AmazonInternal(Point p1, Point p2)
	{
		// Euclidean pixel distance, truncated: points (0,0) and (3,4) give 5.
		return (int)Math.sqrt(
				Math.pow(
						p1.x-p2.x,
						2d
				)
				+
				Math.pow(
						p1.y-p2.y,
						2d
				)
		);
	}


}
