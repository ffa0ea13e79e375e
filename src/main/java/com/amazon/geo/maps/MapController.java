package com.amazon.geo.maps;

import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

/**
 * MapController is a programmatic interface used to control the map rendered by
 * a MapView.
 * 
 * <pre>
 * MapView mapView = (MapView)findViewById(R.id.mapview);
 * MapController controller = mapView.getController();
 * controller.setZoom(5);
 * controller.animateTo(LONDON);
 * </pre>
 */
public final class MapController implements View.OnKeyListener {
    private static final String TAG = "Map-MapController";
    private static final boolean DEBUG = false;

    // BT_SET_ZOOM_WEIRDNESS: when a zoom level at or above this value is requested and the map
    // view reports the maximum zoom of 21, setZoom reports 22 instead.
    static final int BT_SET_ZOOM_WEIRDNESS = 22;

    /**
     * Set once. Every public method delegates to this view.
     */
    private final MapView mMapView;

    /**
     * Package-private; callers obtain a controller from MapView.getController, as in the class
     * example.
     */
    MapController(MapView mapView) {
        mMapView = mapView;
    }

    /**
     * Moves the center to the target GeoPoint.
     * 
     * @param point where you want the map center to move.
     */
    public void animateTo(GeoPoint point) {
        // A null message and a null runnable mean no completion notification is sent.
        mMapView.animateTo_AmazonInternal(point, null, null);
    }

    /**
     * Moves the center to the target GeoPoint.
     * 
     * @param point where you want the map center to move.
     * @param message sent to a target Handler when the motion has been
     *        completed.
     */
    public void animateTo(GeoPoint point, Message message) {
        mMapView.animateTo_AmazonInternal(point, message, null);
    }

    /**
     * Moves the center to the target GeoPoint.
     * 
     * @param point where you want the map center to move.
     * @param runnable run when the motion has been completed.
     */
    public void animateTo(GeoPoint point, Runnable runnable) {
        mMapView.animateTo_AmazonInternal(point, null, runnable);
    }
    
    /**
     * Scrolls the map by the specified number of pixels.
     */
    public void scrollBy(int x, int y) {
        // Offsets are in pixels and are passed to the view unchanged.
        mMapView.onScrollBy_AmazonInternal(x, y);
    }

    /**
     * Set the center of the map with no animation.
     * 
     * @param point where you want the map center to move; ignored if null.
     */
    public void setCenter(GeoPoint point) {
        // Only setCenter filters out null. The animateTo overloads pass a null point straight to
        // the map view.
        if (point != null) {
            mMapView.setCenter_AmazonInternal(point);
        }
    }

    /**
     * Sets the zoom level without animation.
     * 
     * @param zoomLevel the requested zoom level
     * @return the resulting zoom level
     */
    public int setZoom(int zoomLevel) {
        // The map view returns the zoom it actually applied, which can differ from the request.
        int zoom = mMapView.setZoom_AmazonInternal(zoomLevel);

        // Our maximum zoom reports 21 when 22 or more was requested. Correct this to 22.
        zoom = zoom == MapConstants.MAXIMUM_ZOOM && zoomLevel >= BT_SET_ZOOM_WEIRDNESS ? 22 : zoom;
        // For example, setZoom(25) gets 21 from the view and returns 22, while setZoom(21) returns
        // 21. Any result other than 21 passes through unchanged, so the returned value can exceed
        // MapConstants.MAXIMUM_ZOOM by one.
        return zoom;
    }

    /**
     * Halts the animation in progress (if an animation is in progress) for the
     * MapView bound to this MapController, if such behavior is supported by the
     * MapView implementation. 
     * 
     * @param jumpToFinish If true, indicates that the map view should jump to
     *        the final state of the animation (equivalent to the user tapping
     *        the touchscreen to stop an animation currently in progress). If
     *        false, indicates that the animation should simply be halted in
     *        place.
     */
    public void stopAnimation(boolean jumpToFinish) {
        mMapView.stopAnimation_AmazonInternal(jumpToFinish);
    }

    /**
     * Signal the map view that the finger has been lifted and the panning
     * action is complete.
     */
    public void stopPanning() {
        mMapView.stopPanning_AmazonInternal();
    }

    /**
     * Handles zoom-in gestures at the center of the MapView, if such zoom-in gestures are supported
     * by the MapView implementation. The feedback to the user for such a gesture is undefined and
     * depends on the MapView implementation; in some implementations, the feedback may occur
     * immediately. This behavior is equivalent to the behavior of KeyEvent#KEYCODE_ZOOM_IN.
     * @return true if a zoom-in was performed, false if static content was displayed as feedback
     *          for the zoom-in gesture instead
     */
    public boolean zoomIn() {
        return mMapView.onZoomIn_AmazonInternal();
    }
    
    /**
     * Handles zoom-in gestures at the given location, if such zoom-in gestures are supported by
     * the MapView implementation. The feedback to the user for such a gesture is undefined and
     * depends on the MapView implementation; in some implementations, the feedback may occur
     * immediately. The behavior if the screen coordinates correspond to a location outside the
     * bounds of the MapView is undefined.
     * @return true if a zoom-in was performed, false if static content was displayed as feedback
     *          for the zoom-in gesture instead
     */
    public boolean zoomInFixing(int xPixel, int yPixel) {
        return mMapView.onZoomInFixing_AmazonInternal(xPixel, yPixel);
    }
    
    /**
     * Handles zoom-out gestures at the center of the MapView, if such zoom-out gestures are
     * supported by the MapView implementation. The feedback to the user for such a gesture is
     * undefined and depends on the MapView implementation; in some implementations, the feedback
     * may occur immediately. This behavior is equivalent to the behavior of
     * KeyEvent#KEYCODE_ZOOM_OUT.
     * @return true if a zoom-out was performed, false if static content was displayed as feedback
     *          for the zoom-out gesture instead
     */
    public boolean zoomOut() {
        return mMapView.onZoomOut_AmazonInternal();
    }

    /**
     * Handles zoom-out gestures at the given location, if such zoom-out gestures are supported by 
     * the MapView implementation. The feedback to the user for such a gesture is undefined and 
     * depends on the MapView implementation; in some implementations, the feedback may occur
     * immediately. The behavior if the screen coordinates correspond to a location outside the 
     * bounds of the MapView is undefined.
     * @return true if a zoom-out was performed, false if static content was displayed as feedback
     *          for the zoom-out gesture instead
     */
    public boolean zoomOutFixing(int xPixel, int yPixel) {
        return mMapView.onZoomOutFixing_AmazonInternal(xPixel, yPixel);
    }

    /**
     * Zooms to an appropriate zoom level with no animation, given a
     * latitudeSpanE6 and longitudeSpanE6.
     * 
     * @param latSpanE6
     * @param lonSpanE6
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        // Spans are in millionths of a degree, so 1,000,000 is one degree.
        mMapView.zoomToSpan_AmazonInternal(latSpanE6, lonSpanE6);
    }

    /*
     * Implementation of View.OnKeyListener; key events are not handled here.
     *
     * @see android.view.View.OnKeyListener#onKey(android.view.View, int, android.view.KeyEvent)
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning false leaves the key event unconsumed, so the view's default key handling
        // still runs.
        return false;
    }
}
