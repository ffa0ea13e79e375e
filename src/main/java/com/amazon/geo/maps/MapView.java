package com.amazon.geo.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.Scroller;
import android.widget.ZoomButtonsController;
import android.widget.ZoomControls;

import com.amazon.platform.geo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * MapView provides a view for managing the contents of a map.
 * <p>
 * Displays a map by itself, or as part of another view heirarchy. A MapView
 * can only be created inside a {@link MapActivity}.
 * <p>
 * MapViews can be declared in a layout xml file like this:
 *
 * <pre>
 * {@code
 * <?xml version="1.0" encoding="utf-8"?>
 *  <RelativeLayout xmlns:android="http://schemas.android.com/apk/res/android">
 *      <com.amazon.geo.maps.MapView
 *         android:layout_width="wrap_content"
 *         android:layout_height="wrap_content"
 *         android:id="@+id/mapView"
 *         android:clickable="true" />
 *  </RelativeLayout>
 *  }
 * </pre>
 * <p>
 * By default, the map will open with the roads view. The view can be changed in
 * code:
 *
 * <pre>
 * mapView.setSatellite(true); // satellite view
 * mapView.setStreetView(true); // streetview
 * mapView.setTraffic(true); // traffic view
 * </pre>
 * <p>
 * MapView provides convenience methods to store/retrieve its properties
 * from a Bundle:
 * <p>
 * To save the map
 *
 * <pre>
 * void onSaveInstanceState(Bundle savedInstanceState) {
 *     mapView.onSaveInstanceState(savedInstanceState);
 * }
 * </pre>
 * <p>
 * To restore the map
 *
 * <pre>
 * void onCreate(Bundle savedInstanceState) {
 *     if (savedInstanceState != null) {
 *         mapView.onRestoreInstanceState(savedInstanceState);
 *     }
 * }
 * </pre>
 */
public class MapView extends ViewGroup {

    private static final String LOG_TAG = "Map-MapView";
    private static final boolean DEBUG = false;

    /**
     * The virtual start position used for fling animations.
     */
    private static final int FLING_START_X = 400;
    private static final int FLING_START_Y = 400;

    /**
     * The maximum allowable X value for the fling action. Having a maximum
     * value of twice the starting X value allows flings in any direction.
     */
    private static final int FLING_MAX_X = FLING_START_X * 2;
    /** The maximum allowable Y value for the fling action. */
    private static final int FLING_MAX_Y = FLING_START_Y * 2;
    /** The minimum allowable X value for the fling action. */
    private static final int FLING_MIN_X = 0;
    /** The minimum allowable Y value for the fling action. */
    private static final int FLING_MIN_Y = 0;

    /** Controls for zoom... */
    private ZoomButtonsController mZoomButtonsController;
    private ZoomControls mZoomControls;
    private boolean mUsingBuiltInZoomControls;

    // These are used by the zoom animation
    private ScaleAnimation mScalerCanvas;
    private ScaleAnimation mScalerProjection;
    private Runnable mZoomCompleteHook;

    /**
     * The overlays of the map. Synchronize on this list while iterating it.
     */
    private final List<Overlay> mOverlays = Collections
        .synchronizedList(new ArrayList<Overlay>());

    static final int DEFAULT_STYLE_RESOURCE_ID = 0;

    /**
     * This is shared by every MapView instance in the process.
     */
    private static volatile MercatorProjection sProjection;

    /**
     * A Scroller instance to compute scroll animations.
     */
    private Scroller mScroller;

    /**
     * MapView.LayoutParams
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        private static final String TAG = "LayoutParams";

        /**
         * Layout mode where absolute coordinates are used instead of
         * geographical ones.
         */
        public static final int MODE_VIEW = 1;
        /** Layout mode where coordinates are used to calculate position */
        public static final int MODE_MAP = 0;

        /** To expain where layout points are relative to the view */
        static final int HORIZONTAL_MASK = 0x000f;
        static final int VERTICAL_MASK = 0x00f0;
        /**
         * Each axis uses one hex digit, as in 0x51 for BOTTOM_CENTER.
         */
        public static final int LEFT = 0x0003;
        public static final int RIGHT = 0x0005;
        public static final int TOP = 0x0030;
        public static final int BOTTOM = 0x0050;
        public static final int CENTER = 0x0011;
        public static final int CENTER_HORIZONTAL = 0x0001;
        public static final int CENTER_VERTICAL = 0x0010;
        /** Top left is a common enough case to pre-populate **/
        public static final int TOP_LEFT = TOP | LEFT;
        public static final int BOTTOM_CENTER = BOTTOM | CENTER_HORIZONTAL;

        /** A geopoint defined location */
        public GeoPoint point;
        /** Position within a geopoint defined view */
        public int x;
        /** Position within a geopoint defined view */
        public int y;
        /** Position and gravity integer */
        public int alignment;
        /** Define layout mode */
        public int mode;

        /**
         * {@inheritDoc}
         */
        public LayoutParams(final Context c, final AttributeSet attrs) {
            super(c, attrs);
            // As with copied params, a child declared in XML has no point: it is screen-based.
            this.mode = MODE_VIEW;
            this.alignment = TOP_LEFT;
        }

        /**
         * Creates a georefererenced layout with a given view alignment.
         *
         * @param width View native width
         * @param height View native height
         * @param point Location of the view
         * @param alignment Centering of the view
         */
        public LayoutParams(final int width, final int height,
            final GeoPoint point, final int alignment) {
            super(width, height);
            this.point = point;
            this.alignment = alignment;
            this.mode = MODE_MAP;
        }

        /**
         * Creates a georefererenced layout with a given view alignment and
         * offset.
         *
         * @param width View native width
         * @param height View native height
         * @param point Location of the view
         * @param x x-offset from alignment
         * @param y y-offset from alignment
         * @param alignment Centering of the view
         */
        public LayoutParams(final int width, final int height,
            final GeoPoint point, final int x, final int y,
            final int alignment) {
            this(width, height, point, alignment);
            this.x = x;
            this.y = y;
            this.mode = MODE_MAP;
        }

        /**
         * Creates a screen-based layout with a given view alignment.
         *
         * @param width View native width
         * @param height View native height
         * @param x x-offset from alignment
         * @param y y-offset from alignment
         * @param alignment Centering of the view
         */
        public LayoutParams(final int width, final int height, final int x,
            final int y, final int alignment) {
            super(width, height);
            this.alignment = alignment;
            this.x = x;
            this.y = y;
            this.mode = MODE_VIEW;
        }

        /**
         * Copies the size of the given layout params; the result is a
         * screen-based, top-left aligned layout.
         */
        public LayoutParams(final ViewGroup.LayoutParams source) {
            // Only the size is copied: point stays null and x, y are 0.
            super(source);
            this.mode = MODE_VIEW;
            this.alignment = TOP_LEFT;
        }

        /**
         * @param output
         *            to decorate and display
         * @return decorated debug string
         */
        public String debug(final String output) {
            return output + "MapView.LayoutParams align=" + alignment + " x="
                + x + " y=" + y + " point=" + point + " mode=" + mode;
        }
    }

    /**
     * Define how the retical should be layed out.
     *
     */
    public enum ReticleDrawMode {
        /** Never draw the reticle. */
        DRAW_RETICLE_NEVER,
        /** Draw the reticle over all other overlays. */
        DRAW_RETICLE_OVER,
        /** Draw the reticle under all other overlays. */
        DRAW_RETICLE_UNDER
    }

    /**
     * Indicates the default map type to display when a call is made to initialize mapview
     */
    private static final TileType DEFAULT_MAP_TYPE = TileType.ROAD;

    // Reticle variables
    static final ReticleDrawMode DEFAULT_RETICLE_DRAW_MODE = ReticleDrawMode.DRAW_RETICLE_NEVER;
    private ReticleDrawMode mReticleDrawMode = DEFAULT_RETICLE_DRAW_MODE;

    /** Sensible normalization for animation and zooming */
    private static final int NO_ZOOM = -1;
    private static final int NO_POINTER_DOWN = -1;
    private int mActivePointerId = NO_POINTER_DOWN;

    MapController mMapController;

    private int mDeferZoomToSpanUntilAnimateDoneLatSpanE6;
    private int mDeferZoomToSpanUntilAnimateDoneLonSpanE6;
    private boolean mDeferZoomToSpanUntilAnimateDone;
    private boolean mDeferredAnimateTo;
    private GeoPoint mDeferredCenter;

    private boolean mScrollInterrupted;
    private GeoPoint mAnimationDest;
    private GeoPoint mAnimationSrc;
    private Message mAnimationMessage;
    private Runnable mAnimationRunnable;

    private boolean mDeferZoomToSpanUntilOnMeasure;
    private int mDeferZoomToSpanUntilOnMeasureLatSpanE6;
    private int mDeferZoomToSpanUntilOnMeasureLonSpanE6;

    private TouchInteraction mCurrentUserInteraction;
    private float mOrigSeparation = 1f;
    private float mNewSeparation;
    private float mScaleFactor;
    private float mScaleCanvasDx;
    private float mScaleCanvasDy;
    private PointF mStartTouch;
    private PointF mCurrentTouch;
    private PointF mMidPoint;
    static final int ZOOM_ANIMATION_DURATION = 300;
    static final Interpolator ZOOM_ANIMATION_INTERPOLATOR = new LinearInterpolator();
    private WindowManager mWindowManager;

    private enum TouchInteraction {
        NONE, PAN, PINCH
    };

    private StreetLayer mStreetLayer = StreetLayer.NONE;

    enum StreetLayer {
        NONE,
        TRAFFIC_VIEW,
        STREET_VIEW
    };

    private Bitmap mScaleMapViewBitmap;
    private Canvas mScaleCanvas;
    private Matrix mScaleMatrix;
    private final Matrix mIdentity = new Matrix();
    private boolean mFinishedDrawing = false;

    private VelocityTracker mVelocityTracker;
    private int mMinimumFlingVelocity;
    private boolean mIsFirstAnimationFrame;

    private boolean mScrollAnimationInProgress;

    private boolean mMeasured;
    private Bitmap mBrandingWatermark;
    private Bitmap mSatelliteBrandingWatermark;
    private Bitmap mTileLoadingBitmap;

    private OnDrawCallBack mOnDrawCallBack;
    private MapActivity mParent;
    private MapState mMapState;

    /** The tileSource is used for getting tiles and drawing them. */
    private volatile TileSet mTileSet;

    /**
     * Constructor used by XML layout resource.
     */
    public MapView(final Context context, final AttributeSet attrs) {
        this(context, attrs, DEFAULT_STYLE_RESOURCE_ID, true);
    }

    /**
     * Constructor used by XML layout resource with a default style.
     */
    public MapView(final Context context, final AttributeSet attrs,
                   final int defStyle) {
        this(context, attrs, defStyle, true);
    }

    /**
     * Creates a MapView from code. The api key is not used.
     */
    public MapView(final Context context, final String apiKey) {
        this(context, null, DEFAULT_STYLE_RESOURCE_ID, true);
    }

    /**
     * Creates a MapView from code, optionally without initializing it.
     */
    MapView(final Context context, final String apiKey,
            final boolean initialize) {
        this(context, null, DEFAULT_STYLE_RESOURCE_ID, initialize);
    }


    /**
     * Provides an option to not initialize the MapView.
     */
    MapView(final Context context, final AttributeSet attrs,
            final int defStyle, final boolean initialize) {

        super(context, attrs, defStyle);

        if (initialize) {
            initialize(context);
        }
    }

    private void initialize(final Context context) {

        // It needs to be a MapActivity to add a MapView
        if (context instanceof MapActivity) {
            // Ensure ViewGroup.onDraw() is called, as we override it
            super.setWillNotDraw(false);

            // The minimum size is the full screen.
            final Point size = getScreenSize();
            setMinimumWidth(size.x);
            setMinimumHeight(size.y);
            setTileSet_AmazonInternal(new TileSet(mTileDataRefreshedListener));
            mMapController = new MapController(this);
            mZoomButtonsController = new ZoomButtonsController(this);
            mZoomButtonsController.setOnZoomListener(mOnZoomListener);
            mZoomButtonsController.setVisible(false);

            mZoomControls = new ZoomControls(getContext());
            mZoomControls.setOnZoomInClickListener(mOnZoomIn);
            mZoomControls.setOnZoomOutClickListener(mOnZoomOut);
            mZoomControls.setVisibility(INVISIBLE);

            mParent = (MapActivity)context;
            mParent.setMapView_AmazonInternal(this);

            mScroller = new Scroller(context);

            // mMapState must exist before initializeProjection_AmazonInternal, which calls
            // restoreMapState on it.
            mMapState = new MapState(this);

            // Only the first MapView creates the static projection; later ones reuse it.
            initializeProjection_AmazonInternal();

            mTileLoadingBitmap = ResourceHelper.loadBitmap(context,
                R.drawable.geo_loading_tile);
            mBrandingWatermark = ResourceHelper.loadBitmap(context,
                R.drawable.geo_branding_watermark);
            mSatelliteBrandingWatermark = ResourceHelper.loadBitmap(context,
                R.drawable.geo_branding_watermark_sat);

            endScrollAnimationProgress();

            mCurrentUserInteraction = TouchInteraction.NONE;
            mMinimumFlingVelocity = ViewConfiguration.get(getContext())
                .getScaledMinimumFlingVelocity();

            // Initialize the bitmap memory store for the screen size.
            BitmapMemoryStore.getInstance().init(size);

        } else {
            throw new IllegalArgumentException(
                "Invalid context: only MapActivity can construct MapView");
        }

    }

    /**
     * Notify the MapView to record the animation state and the later
     */
    private void startScrollAnimationProgress() {
        mScrollAnimationInProgress = true;
    }

    /**
     * Notify the MapView to mark the animation state as ended.
     */
    private void endScrollAnimationProgress() {
        mScrollAnimationInProgress = false;
    }

    /**
     * Return the current state of the scroll animation
     *
     * @return ture if animation is in progress, false if the animation has ended
     * @see #startScrollAnimationProgress()
     * @see #endScrollAnimationProgress()
     */
    private boolean isScrollAnimationInProgress() {
        return mScrollAnimationInProgress;
    }

    /**
     * Make sure there is at least one good tile that covers the center pixel
     *
     * @return true if any tile bitmap coveres up the center pixel
     */
    public boolean canCoverCenter() {

        boolean canCover = false;

        // With an empty tile set the result is false.
        if (mTileSet.size() != 0) {
            for (final ITile tile : mTileSet) {
                if (tile.isBitmapAvailable()
                    && tileCoversCenter_AmazonInternal(tile.getPosition())) {
                    canCover = true;
                    break;
                }
            }
        }
        return canCover;
    }

    /**
     * Scrollable implementation
     * <p> If the animation is not finished yet, the scroller is used
     * to update the map center.
     * <p> If the animation is finished, but mDeferredAnimateTo is true,
     * we assume we are just waiting for the first draw and do nothing
     * <p> The last case is that when we have reached there then we assume the animation is finished.
     * {@link MapView#onScrollBy_AmazonInternal(float, float)}
     */
    @Override
    public void computeScroll() {
        if (!mScroller.isFinished()) {
            mScroller.computeScrollOffset();

            // On the first frame the Scroller start position serves as the previous step, so the
            // first delta is measured from the scroll start. Example: start x 400, current x 412 →
            // dx 12.
            if (mIsFirstAnimationFrame) {
                mLastAnimationStep = new PointF(mScroller.getStartX(),
                    mScroller.getStartY());
                mIsFirstAnimationFrame = false;
            }

            // go to the dx,dy from the last screen scroller animation step
            final float dx = mScroller.getCurrX() - mLastAnimationStep.x;
            final float dy = mScroller.getCurrY() - mLastAnimationStep.y;
            onScrollBy_AmazonInternal(dx, dy);

            // update the last screen scroller animation step
            mLastAnimationStep.x = mScroller.getCurrX();
            mLastAnimationStep.y = mScroller.getCurrY();

            return;

        } else if (mDeferredAnimateTo) {
            return;
        }

        // This must come before setCenter, because setCenter stores the point in mDeferredCenter
        // while the flag is set.
        endScrollAnimationProgress();

        // Snapping to the exact destination removes any drift from the integer pixel steps.
        if (mAnimationDest != null) {
            setCenter_AmazonInternal(mAnimationDest);
            mAnimationDest = null;
        }

        mAnimationSrc = null;

        if (mAnimationRunnable != null) {
            runOnUiThread_AmazonInternal(mAnimationRunnable);
            mAnimationRunnable = null;
        }

        // The message is sent only when it has a target handler.
        if (mAnimationMessage != null && mAnimationMessage.getTarget() != null) {
            mAnimationMessage.sendToTarget();
        }
        mAnimationMessage = null;

        // A centre requested during the animation is applied after it and overrides the
        // destination.
        if (mDeferredCenter != null) {
            setCenter_AmazonInternal(mDeferredCenter);
            mDeferredCenter = null;
        }

        // A zoomToSpan that was deferred because the scroller was busy runs now.
        runAnyDeferredUntilAnimateDoneActions();

    }

    /**
     * Handler message that hides the zoom controls.
     */
    static final int MSG_DISMISS_ZOOM_CONTROLS = 1;

    public void displayZoomControls(final boolean takeFocus) {
        if (mUsingBuiltInZoomControls) {
            mZoomButtonsController.setVisible(true);
            mZoomButtonsController.setFocusable(takeFocus);
        } else {
            mZoomControls.show();
            mZoomControls.setFocusable(takeFocus);
            // The plain controls hide after the system zoom-controls timeout.
            sendDelayedMessage_AmazonInternal(MSG_DISMISS_ZOOM_CONTROLS,
                ViewConfiguration.getZoomControlsTimeout());
        }

    }

    void sendDelayedMessage_AmazonInternal(final int message, final long time) {
        // Removing the pending message first means each call restarts the hide timeout.
        mHandler.removeMessages(message);
        mHandler.sendEmptyMessageDelayed(message, time);
    }

    @Override
    protected boolean checkLayoutParams(final ViewGroup.LayoutParams p) {
        return p instanceof MapView.LayoutParams;
    }

    @Override
    protected MapView.LayoutParams
        generateDefaultLayoutParams() {
        // The default places a child centred on GeoPoint(0, 0).
        return new MapView.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
            new GeoPoint(0, 0), MapView.LayoutParams.CENTER);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(final AttributeSet attrs) {
        // The activity is the context used to read the XML attributes.
        return new MapView.LayoutParams(mParent, attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(
        final ViewGroup.LayoutParams p) {
        return new MapView.LayoutParams(p);
    }

    public MapController getController() {
        return mMapController;
    }

    /**
     * @return The map's latitude span, in e6 format. If the map size is
     *         unmeasured, returns 0.
     */
    public int getLatitudeSpan() {
        int result = MapConstants.DEFAULT_LATITUDE_SPAN;
        // Use the height and width to calculate span & center
        final int measuredViewHeight = getMeasuredHeight();
        // This is the top latitude minus the bottom latitude at the left edge, and needs at least
        // 2 px of height.
        if (measuredViewHeight >= 2) {
            final int spanTop = getProjection().fromPixels(0, 0).getLatitudeE6();
            final int spanBottom = getProjection().fromPixels(0,
                        measuredViewHeight).getLatitudeE6();
            result = spanTop - spanBottom;
        }
        return result;
    }

    /**
     * @return The map's longitude span, in e6 format. If the map size is
     *         unmeasured, returns 360000000.
     */
    public int getLongitudeSpan() {
        // With less than 2 px of width the whole world is reported.
        int result = MapConstants.DEFAULT_LONGITUDE_SPAN;
        // Use the height and width to calculate span & center
        final int measuredViewWidth = getMeasuredWidth();
        if (measuredViewWidth >= 2) {
            // 256 pixels per tile
            final double numberOfPixelsAcrossTheWorld = MapConstants.TILE_SIZE
                << (getProjection_AmazonInternal().getZoom() - 1);
            // The world is 256 << (zoom - 1) pixels wide: zoom 1 = 256, zoom 3 = 1024. Example:
            // width 480 at zoom 3 → 0.46875 → 168,750,000. A view wider than the world gives more
            // than 360,000,000.
            final double visibleFraction = measuredViewWidth
                / numberOfPixelsAcrossTheWorld;
            result = (int)(MapConstants.WORLD_LONGITUDE_SPAN_E6 * visibleFraction);
        }
        return result;
    }

    // The current center of the map
    public GeoPoint getMapCenter() {
        return getProjection_AmazonInternal().getCenter();
    }

    public int getMaxZoomLevel() {
        return MAX_ZOOM_LEVEL;
    }

    static final int MAX_ZOOM_LEVEL = 21;

    public final List<Overlay> getOverlays() {
        return mOverlays;
    }

    public Projection getProjection() {
        return getProjection_AmazonInternal();
    }

    public ZoomButtonsController getZoomButtonsController() {
        return mZoomButtonsController;
    }

    /**
     * Get the view containing the zoom controls
     *
     * @return the view used by the MapView for zooming
     * @deprecated Use {@link MapView#getZoomButtonsController()}
     */
    @Deprecated
    public View getZoomControls() {
        return mZoomControls;
    }

    /**
     * Enables or disables the built-in zoom controls.
     *
     * @param on flag whether built-in zoom controls should be use
     */
    public void setBuiltInZoomControls(final boolean on) {
        setBuiltInZoomControls_AmazonInternal(on);
    }

    /**
     * Zoom level defines how much of the "visible world" is part of the view.
     *
     * @return the current zoom level
     */
    public int getZoomLevel() {
        return getProjection_AmazonInternal().getZoom();
    }

    /**
     * Change map mode to a satellite view
     * {@link MapView#isSatellite()} - Get satellite view status
     * {@link MapView#setStreetView(boolean)} - Make streetview
     * {@link MapView#setTraffic(boolean)} - Make traffic view
     *
     * @param on if true set the map mode to satellite
     */
    public void setSatellite(final boolean on) {
        // Tiles are re-requested only on an actual change between ROAD and HYBRID.
        if (on != isSatellite()) {
            final TileType type = on ? TileType.HYBRID : TileType.ROAD;
            getProjection_AmazonInternal().setMapType(type);
            updateRequestTiles_AmazonInternal();
        }
    }

    /**
     * Get current satellite view status
     * {@link MapView#setSatellite(boolean)} - Set satellite view
     *
     * @return true if current rendered view is a satellite view
     */
    public boolean isSatellite() {
        return getProjection_AmazonInternal().getMapType() == TileType.HYBRID;
    }

    /**
     * Change map mode to a streetview
     * {@link MapView#isStreetView()} - Get streetview status
     *
     * @param on if true set the map mode to streetview otherwise off
     */
    public void setStreetView(final boolean on) {
        // One field holds the street layer, so enabling street view replaces traffic. Disabling
        // clears only an active street view; example: setStreetView(false) during traffic leaves
        // traffic on.
        if (on) {
            mStreetLayer = StreetLayer.STREET_VIEW;
        } else if (mStreetLayer == StreetLayer.STREET_VIEW) {
            mStreetLayer = StreetLayer.NONE;
        }
    }

    /**
     * {@link MapView#setStreetView(boolean)} - Set streetview
     *
     * @return True if streetview is on
     */
    public boolean isStreetView() {
        return mStreetLayer == StreetLayer.STREET_VIEW;
    }

    /**
     * Change map mode to a traffic view
     * {@link MapView#isTraffic()} - Get traffic view status
     *
     * @param on If true set the traffic view on
     */
    public void setTraffic(final boolean on) {
        // Enabling traffic replaces street view; disabling leaves street view alone.
        if (on) {
            mStreetLayer = StreetLayer.TRAFFIC_VIEW;
        } else if (mStreetLayer == StreetLayer.TRAFFIC_VIEW) {
            mStreetLayer = StreetLayer.NONE;
        }
    }

    /**
     * {@link MapView#setTraffic(boolean)} - Set traffic view
     *
     * @return True if traffic view is rendered
     */
    public boolean isTraffic() {
        return mStreetLayer == StreetLayer.TRAFFIC_VIEW;
    }

    public void setReticleDrawMode(final ReticleDrawMode mode) {
        mReticleDrawMode = mode;
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d(LOG_TAG, "onDetachedFromWindow");

        // The controls are null when the view was built without initialization.
        if (mZoomButtonsController != null) {
            mZoomButtonsController.setVisible(false);
        }
        if (mZoomControls != null) {
            mZoomControls.setVisibility(View.GONE);
        }
        super.onDetachedFromWindow();

    }

    @Override
    protected final void onDraw(final Canvas canvas) {
        boolean needsFurtherRedraw = false;

        // We will measure ourselves properly before we can properly draw...
        if (!mMeasured) {
            Log.i(LOG_TAG, "onDraw called before measured... ignore");
            return;
        }

        // This replays an animateTo that arrived before measure; the animation state is already
        // stored.
        if (mDeferredAnimateTo && mMeasured) {
            animateTo_AmazonInternal(mAnimationDest, mAnimationMessage, mAnimationRunnable);
            mDeferredAnimateTo = false;
        }

        // Timestamp used for animation
        final long drawTime = getCurrentAnimationTime_AmazonInternal();

        // A matrix used for translating the map canvas for the zoom animation
        Matrix mapViewTranslate = mIdentity;
        // A matrix used to reposition the tile data while the animation is occurring
        Matrix scaledPixelsToTiles = mIdentity;

        // Various state helpers
        canvas.drawColor(Color.LTGRAY);

        // Both scale animations are sampled at the same time, so the snapshot and the projection
        // stay in step.
        if (mScalerCanvas != null) {
            // Get the matrix to draw the old tiles with
            final Transformation tdCanvas = new Transformation();
            final Transformation tdProjection = new Transformation();
            mScalerCanvas.getTransformation(drawTime, tdCanvas);

            // Get the matrix to find the correct tiles with
            mScalerProjection.getTransformation(drawTime, tdProjection);

            mapViewTranslate = tdCanvas.getMatrix();
            scaledPixelsToTiles = tdProjection.getMatrix();

            needsFurtherRedraw = true;
        } else if (mCurrentUserInteraction == TouchInteraction.PINCH) {
            mapViewTranslate = new Matrix();
            mapViewTranslate.postScale(mScaleFactor, mScaleFactor, mMidPoint.x,
                mMidPoint.y);
            scaledPixelsToTiles = mapViewTranslate;
            // The snapshot is taken once per pinch. POINTER_DOWN clears it to force a new one.
            if (mScaleMapViewBitmap == null) {
                createScaleCanvas();
                drawAllTiles(mScaleCanvas);
            }
        } else {
            // An empty tile set triggers a tile request, for example after onPause cleared it.
            if (mTileSet.size() == 0) {
                updateRequestTiles_AmazonInternal();
            }

            // Present the hatched background when we don't have a tile yet

            drawHatchPattern(canvas);

            // Ok we have finished moving around and can draw just the tiles now
            if (mScaleMapViewBitmap != null && mScaleMatrix != null) {
                // Keep drawing the scaled snapshot, shifted by the distance
                // scrolled since the last draw
                mScaleMatrix.postTranslate(-mScaleCanvasDx, -mScaleCanvasDy);
                canvas.drawBitmap(mScaleMapViewBitmap, mScaleMatrix, null);
                mScaleCanvasDx = 0;
                mScaleCanvasDy = 0;
            }

            mFinishedDrawing = drawAllTiles(canvas);
            // Once every tile has its bitmap, the snapshot is released and one more frame is drawn
            // without it.
            if (mFinishedDrawing && mScaleMapViewBitmap != null) {
                mScaleMapViewBitmap.recycle();
                mScaleMapViewBitmap = null;
                needsFurtherRedraw = true;
            }
        }

        // If we're zooming or pinching, scale the old maps
        if (mScalerCanvas != null
                || mCurrentUserInteraction == TouchInteraction.PINCH) {
            // The snapshot is always present here: animateZoom or the pinch branch above created
            // it.
            canvas.drawBitmap(mScaleMapViewBitmap, mapViewTranslate, null);
            // If we're zooming, we should scale the projection to reflect the
            // real location of the tile data
            getProjection_AmazonInternal().setMatrix(scaledPixelsToTiles);
        }

        // Reposition the children while the projection is scaled
        if (scaledPixelsToTiles != mIdentity) {
            layoutChildren();
        }
        synchronized (mOverlays) {
            for (Overlay overlay : mOverlays) {
                // Each overlay draws a shadow pass then a normal pass, in list order. A true
                // result asks for another frame.
                needsFurtherRedraw |= overlay.draw(canvas, this, true,
                    drawTime);
                needsFurtherRedraw |= overlay.draw(canvas, this, false,
                    drawTime);
            }
        }

        // This must run before anything else reads the projection this frame.
        getProjection_AmazonInternal().clearMatrix();

        // Check whether the zoom animation has ended
        if (mScalerCanvas != null) {
            if (mScalerCanvas.hasEnded()) {
                mFinishedDrawing = false;

                // The final transform is kept in the snapshot canvas and matrix, so the zoomed
                // snapshot stays aligned until all tiles load.
                mScaleCanvas.setMatrix(mapViewTranslate);
                mScaleCanvasDx = 0;
                mScaleCanvasDy = 0;

                mScalerCanvas = null;
                mScalerProjection = null;

                // Recreate our scale matrix
                mScaleMatrix = new Matrix(mapViewTranslate);
                // A scroll cut short by the zoom resumes toward the same destination now that the
                // scale is final.
                if (mScrollInterrupted) {
                    animateTo_AmazonInternal(mAnimationDest, mAnimationMessage, mAnimationRunnable);
                    mScrollInterrupted = false;
                }

                // Run the complete hook, if there is one...
                if (mZoomCompleteHook != null) {
                    mZoomCompleteHook.run();
                }
            } else {
                needsFurtherRedraw = true;
            }
        }

        final TileType type = getProjection_AmazonInternal().getMapType();
        // The watermark sits at the bottom-left corner; HYBRID uses its own bitmap.
        if (type == TileType.HYBRID) {
            canvas.drawBitmap(mSatelliteBrandingWatermark, 0,
                        getMeasuredHeight() - mSatelliteBrandingWatermark.getHeight(), null);
        } else {
            canvas.drawBitmap(mBrandingWatermark, 0, getMeasuredHeight()
                        - mBrandingWatermark.getHeight(), null);
        }

        // The redraw is posted through the UI thread runnable, so it also works off-thread.
        if (needsFurtherRedraw) {
            invalidateOnUiThread_AmazonInternal();
        }

        // Notify the draw callback, if any
        if (mOnDrawCallBack != null) {
            mOnDrawCallBack.onDrawCallBack();
        }

    }

    private boolean drawAllTiles(final Canvas canvas) {
        boolean allTilesDrawn = true;
        try {
            // The result is false if any tile still lacks its bitmap.
            for (final ITile tile : mTileSet) {
                final boolean gotBitmap = tile.draw(canvas);
                if (!gotBitmap) {
                    allTilesDrawn = false;
                }
            }
        } catch (final ConcurrentModificationException e) {
            // The tile set may change while we iterate; the rest is drawn
            // on a later pass, so not all tiles count as drawn.
            allTilesDrawn = false;
        }
        return allTilesDrawn;
    }

    private void drawHatchPattern(final Canvas canvas) {
        try {
            // The loading image goes only where a tile has no bitmap.
            for (final ITile tile : mTileSet) {
                if (tile.isBitmapAvailable()) {
                    continue;
                }
                final Point position = tile.getPosition();
                final int x = position.x;
                final int y = position.y;

                // Draw the loading tile where no bitmap is available yet
                canvas.drawBitmap(mTileLoadingBitmap, x, y, null);
            }
        } catch (final ConcurrentModificationException e) {
            // The tile set may change while we iterate; the rest is drawn
            // on a later pass.
        }
    }

    private void createScaleCanvas() {
        if (mScaleMapViewBitmap != null) {
            mScaleMapViewBitmap.recycle();
        }

        // The bitmap is view-sized with no alpha and filled with the same grey as the draw
        // background. A width or height of 0 makes createBitmap throw.
        mScaleMapViewBitmap = Bitmap.createBitmap(getMeasuredWidth(),
            getMeasuredHeight(), Bitmap.Config.RGB_565);
        mScaleMapViewBitmap.eraseColor(Color.LTGRAY);
        mScaleCanvas = new Canvas(mScaleMapViewBitmap);
    }

    /**
     * ViewGroup graphical methods and support
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Iterate our overlay list, handling key events. Stop when an
        // overlay accepts it.
        synchronized (mOverlays) {
            // The last-added overlay gets the key first.
            for (int i = mOverlays.size() - 1; i >= 0; i--) {
                final Overlay overlay = mOverlays.get(i);
                if (overlay.onKeyDown(keyCode, event, this)) {
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Iterate our overlay list, handling key events. Stop when an
        // overlay accepts it.
        synchronized (mOverlays) {
            for (int i = mOverlays.size() - 1; i >= 0; i--) {
                final Overlay overlay = mOverlays.get(i);
                if (overlay.onKeyUp(keyCode, event, this)) {
                    return true;
                }
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t,
        final int r, final int b) {
        layoutChildren();
        // The zoom buttons controller is hidden on every layout pass.
        mZoomButtonsController.setVisible(false);
    }

    /**
     * Forces layoutChildren() to be called on the UI thread.
     *
     * layoutChildren() modifies state that is used for drawing,
     * thus we must be call it on the UI thread where we also
     * invoke drawing routines. Otherwise we may encounter
     * invalidated drawing state.
     */
    void layoutChildrenOnUithread_AmazonInternal() {
        mParent.runOnUiThread(mLayoutChildrenRunnable);
    }

    private final Runnable mLayoutChildrenRunnable = new Runnable() {
        @Override
        public void run() {
            layoutChildren();
            // Invalidate after the layout so that the changes get painted
            invalidate();
        }
    };

    private void layoutChildren() {

        for (int i = 0, count = getChildCount(); i < count; i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() == GONE) {
                continue;
            }

            // This cast holds because checkLayoutParams accepts only MapView.LayoutParams.
            final MapView.LayoutParams params = (MapView.LayoutParams)child
                    .getLayoutParams();

            final Point center = getAlignmentPoint(child, params);
            // Children keep their measured size; only the position comes from the alignment.
            child.layout(center.x, center.y, center.x + child.getMeasuredWidth(),
                center.y + child.getMeasuredHeight());
        }

    }

    /**
     * Returns the top left corner to place the child, given the map's view
     * location point, and given optional additional screen offsets.
     *
     * @param child
     * @param params
     * @return the point view location of the child
     */
    private Point getAlignmentPoint(final View child,
        final MapView.LayoutParams params) {
        int relativeToGravityX = 0;
        int relativeToGravityY = 0;

        final int childHeight = child.getMeasuredHeight();
        final int childWidth = child.getMeasuredWidth();

        // The masked value is compared whole, not tested bit by bit, because LEFT (0x3) and RIGHT
        // (0x5) share CENTER_HORIZONTAL's bit. Any other value, such as 0, acts like LEFT.
        // Example: BOTTOM_CENTER (0x51), child 40x60 at map pixel (200,300) → top-left (180,240).
        if ((params.alignment & MapView.LayoutParams.HORIZONTAL_MASK) != MapView.LayoutParams.LEFT) {
            if ((params.alignment & MapView.LayoutParams.HORIZONTAL_MASK) == MapView.LayoutParams.CENTER_HORIZONTAL) {
                relativeToGravityX -= childWidth / 2;
            } else if ((params.alignment & MapView.LayoutParams.HORIZONTAL_MASK) == MapView.LayoutParams.RIGHT) {
                relativeToGravityX -= childWidth;
            }
        }
        if ((params.alignment & MapView.LayoutParams.VERTICAL_MASK) != MapView.LayoutParams.TOP) {
            if ((params.alignment & MapView.LayoutParams.VERTICAL_MASK) == MapView.LayoutParams.CENTER_VERTICAL) {
                relativeToGravityY -= childHeight / 2;
            } else if ((params.alignment & MapView.LayoutParams.VERTICAL_MASK) == MapView.LayoutParams.BOTTOM) {
                relativeToGravityY -= childHeight;
            }
        }

        // MODE_VIEW positions are offsets from the view's own top-left corner.
        if (params.mode == MapView.LayoutParams.MODE_MAP) {
            // sProjection is static and shared by every MapView.
            final Point mapPosition = sProjection.toPixels(params.point, null);
            relativeToGravityX += mapPosition.x;
            relativeToGravityY += mapPosition.y;
        }

        return new Point(relativeToGravityX + params.x, relativeToGravityY
                + params.y);
    }

    /**
     * We need to determine the size of the area we are to draw upon.
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected final void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec) {

        int newWidth = 0;
        int newHeight = 0;

        // Do the default measurements which sets DIP etc
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Support for children
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        // This is set before the deferred zoomToSpan, which would otherwise defer itself again.
        // The projection size is set before it too, since the spans read from the projection.
        mMeasured = true;

        // Next we want the width and the height
        newWidth = getMeasuredWidth();
        newHeight = getMeasuredHeight();

        getProjection_AmazonInternal().setWidthAndHeight(newWidth, newHeight);

        // Run a zoomToSpan that was requested before we were measured
        if (mDeferZoomToSpanUntilOnMeasure) {
            zoomToSpan_AmazonInternal(mDeferZoomToSpanUntilOnMeasureLatSpanE6,
                mDeferZoomToSpanUntilOnMeasureLonSpanE6);
            mDeferZoomToSpanUntilOnMeasure = false;
        }
    }

    /**
     * Bundle keys used by {@link MapView#onSaveInstanceState(Bundle)} and
     * {@link MapView#onRestoreInstanceState(Bundle)}.
     */
    static final String MAP_STATE_KEY_CENTER_LATE6 = "CY";
    static final String MAP_STATE_KEY_CENTER_LONE6 = "CX";
    static final String MAP_STATE_KEY_ZOOM_LEVEL = "Z";
    static final String MAP_STATE_KEY_BUILT_IN_ZOOM_CONTROLS = "ZC";

    /**
     * Stores the map view settings to a bundle. This includes the map center
     * lat/lon, zoom level and whether built-in zoom controls are used.
     */
    public void onSaveInstanceState(final Bundle savedInstanceState) {

        // A null bundle is ignored.
        if (savedInstanceState != null) {
            final int centerLat = getMapCenter().getLatitudeE6();
            final int centerLon = getMapCenter().getLongitudeE6();

            savedInstanceState.putInt(MAP_STATE_KEY_CENTER_LATE6, centerLat);
            savedInstanceState.putInt(MAP_STATE_KEY_CENTER_LONE6, centerLon);
            savedInstanceState.putInt(MAP_STATE_KEY_ZOOM_LEVEL, getZoomLevel());
            savedInstanceState.putBoolean(MAP_STATE_KEY_BUILT_IN_ZOOM_CONTROLS,
                mUsingBuiltInZoomControls);
        }
    }

    /**
     * Restores the map view settings from a bundle. This includes the map
     * center lat/lon, zoom level and whether built-in zoom controls are used.
     * {@link MapView#onSaveInstanceState(Bundle)}
     */
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Integer.MAX_VALUE marks a missing key, and both coordinates are needed to move the
            // centre.
            final int centerLatE6 = savedInstanceState
                    .getInt(MAP_STATE_KEY_CENTER_LATE6, Integer.MAX_VALUE);
            final int centerLonE6 = savedInstanceState
                    .getInt(MAP_STATE_KEY_CENTER_LONE6, Integer.MAX_VALUE);
            if (centerLatE6 != Integer.MAX_VALUE
                    && centerLonE6 != Integer.MAX_VALUE) {
                final GeoPoint mapCenter = new GeoPoint(centerLatE6,
                    centerLonE6);
                getProjection_AmazonInternal().setCenter(mapCenter);
            }
            final int zoomLevel = savedInstanceState.getInt(
                MAP_STATE_KEY_ZOOM_LEVEL, Integer.MAX_VALUE);
            // This accepts up to MAX_ZOOM_LEVEL, unlike the buffer restore, which caps at
            // MAX_ZOOM_LEVEL_LIMIT.
            if (zoomLevel >= MIN_ZOOM_LEVEL && zoomLevel <= MAX_ZOOM_LEVEL) {
                getProjection_AmazonInternal().setZoom(zoomLevel);
            }
            final boolean usingBuiltInZoomControls = savedInstanceState
                    .getBoolean(MAP_STATE_KEY_BUILT_IN_ZOOM_CONTROLS, false);
            // A missing key turns built-in zoom controls off.
            setBuiltInZoomControls(usingBuiltInZoomControls);
            updateRequestTiles_AmazonInternal();
        }
    }

    /**
     * @param w
     * @param h
     * @param oldw
     * @param oldh
     */
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw,
            final int oldh) {
        // The projection takes the new size before tiles are requested for it.
        getProjection_AmazonInternal().setWidthAndHeight(w, h);
        updateRequestTiles_AmazonInternal();
    }

    //CHECKSTYLE:OFF - complexity is too high

    /*
     * Overlays get the first chance at each event; otherwise the event pans,
     * flings, pinches or taps the map.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean eventHandled = false;
        boolean invalidate = false;

        // The tracker is fed before the enabled check, so it sees every event this view receives.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        // Check for enabled state
        if (!isEnabled() || !isClickable()) {
            return false;
        }

        // A running zoom animation swallows all touches. Up and cancel still reset the gesture
        // state.
        if (mScalerCanvas != null) {
            // A zoom animation is running: consume every event
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Reset the user interaction state
                    mCurrentUserInteraction = TouchInteraction.NONE;
                    break;
                default:
                    break;
            }
            eventHandled = true;
        } else {
            int x, y;
            // Support for overlays
            synchronized (mOverlays) {
                // The last-added overlay is asked first. One that consumes the event stops all map
                // gesture handling, and the pan/pinch state is left unchanged.
                for (int i = mOverlays.size() - 1; i >= 0; i--) {
                    // If the over lays swallow the input event (e.g. a map
                    // marker was tapped), then we shouldn't be picking up
                    // gestures
                    if (mOverlays.get(i).onTouchEvent(event, this)) {
                        eventHandled = true;
                        invalidateOnUiThread_AmazonInternal();
                        return eventHandled;
                    }
                }
            }

            // The gesture type is decided per event, so a pinch becomes a pan once one finger
            // remains.
            if (event.getPointerCount() > 1) {
                mCurrentUserInteraction = TouchInteraction.PINCH;
            } else {
                mCurrentUserInteraction = TouchInteraction.PAN;
            }

            // We haven't handled the event, allow regular map event processing
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mStartTouch = new PointF(event.getX(), event.getY());
                    mCurrentTouch = new PointF(mStartTouch.x, mStartTouch.y);
                    mActivePointerId = event.getPointerId(0);

                    eventHandled = true;
                    invalidate = true;

                    // Make sure we stop any flings if we touch...
                    if (mScroller != null && !mScroller.isFinished()) {
                        mScroller.abortAnimation();
                    }
                    displayZoomControls(false);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Find the index of the active pointer and fetch its position
                    if (mCurrentUserInteraction == TouchInteraction.PINCH) {
                        // The scale is relative to the separation at the second finger's down.
                        // Example: 100 px → 150 px gives 1.5.
                        mNewSeparation = calculateSeparation(event);
                        mScaleFactor = mNewSeparation / mOrigSeparation;
                    } else {
                        final int pointerIndex = event
                                .findPointerIndex(mActivePointerId);
                        // -1 means the tracked pointer is not part of this event; the move is
                        // ignored.
                        if (pointerIndex != -1) {
                            float touchX = event.getX(pointerIndex);
                            float touchY = event.getY(pointerIndex);

                            // Previous minus current: dragging 10 px right scrolls by -10.
                            onScrollBy_AmazonInternal(mCurrentTouch.x - touchX,
                                mCurrentTouch.y - touchY);
                            mCurrentTouch.set(touchX, touchY);
                        }
                    }
                    eventHandled = true;
                    invalidate = true;
                    displayZoomControls(false);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mActivePointerId = NO_POINTER_DOWN;
                    mCurrentUserInteraction = TouchInteraction.NONE;
                    mScaleFactor = 1.0f;
                    eventHandled = true;
                    invalidate = true;

                    if (mScroller != null && !mScroller.isFinished()) {
                        mScroller.abortAnimation();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    x = (int) event.getX();
                    y = (int) event.getY();
                    mCurrentUserInteraction = TouchInteraction.NONE;

                    // Without a recorded DOWN point there is nothing to measure a tap or fling
                    // from.
                    if (mStartTouch == null) {
                        return eventHandled;
                    }
                    // Detect if it was a tap or a "small" drag gesture
                    if (Math.abs(mStartTouch.x - x) < MapConstants.TAP_FUDGE_FACTOR
                            && Math.abs(mStartTouch.y - y) < MapConstants.TAP_FUDGE_FACTOR) {
                        // There was only a small finger movement,
                        sendTapToOverlays_AmazonInternal(x, y);
                        invalidate = true;
                        eventHandled = true;
                    } else {
                        mActivePointerId = NO_POINTER_DOWN;
                        eventHandled = true;
                        invalidate = true;

                        mVelocityTracker
                                .computeCurrentVelocity(MapConstants.ANIMATION_TIME_UNITS);
                        mIsFirstAnimationFrame = true;
                        if (mScroller != null) {
                            // The velocity is negated because the map scrolls opposite to the
                            // finger (onScrollBy takes previous minus current), and it is halved
                            // for the fling. Example: a finger at 2000 px/s to the right gives vX
                            // -2000 and a fling velocity of -1000.
                            final int vX = (int) -mVelocityTracker
                                    .getXVelocity();
                            final int vY = (int) -mVelocityTracker
                                    .getYVelocity();

                            if (FloatMath.sqrt(vX * vX + vY * vY) > mMinimumFlingVelocity) {
                                // The virtual start of 400 with bounds 0..800 caps a fling at 400
                                // px of travel per axis. Only the per-frame deltas reach the map.
                                mScroller.fling(FLING_START_X, FLING_START_Y,
                                    vX / 2, vY / 2, FLING_MIN_X, FLING_MAX_X,
                                    FLING_MIN_Y, FLING_MAX_Y);
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // The separation and midpoint are fixed when the second finger lands. The
                    // midpoint is the pivot for the whole pinch.
                    mOrigSeparation = calculateSeparation(event);

                    mMidPoint = calculateMidPoint(event);
                    mScaleFactor = 1.0f;
                    eventHandled = true;

                    // If there is already a bitmap, we have work to do (render to a canvas)
                    // otherwise we will do it next draw phase (as soon as we have drawn all tiles)
                    if (mScaleMapViewBitmap != null) {
                        mScaleMapViewBitmap.recycle();
                        mScaleMapViewBitmap = null;
                        invalidate = true;
                    }
                    break;
                // When one of the pointers goes up, the remaining pointer
                // becomes the active one.
                case MotionEvent.ACTION_POINTER_UP:
                    final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = event.getPointerId(pointerIndex);
                    if (pointerId == mActivePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        mCurrentTouch.set(event.getX(newPointerIndex), event
                            .getY(newPointerIndex));
                        mActivePointerId = event.getPointerId(newPointerIndex);
                    }
                    // Force the zoom
                    onPinch_AmazonInternal(mScaleFactor);
                    eventHandled = true;
                    invalidate = true;
                    break;
                default:
                    break;
            }
        }

        if (invalidate) {
            invalidateOnUiThread_AmazonInternal();
        }
        return eventHandled;
    }

    // CHECKSTYLE:ON

    @Override
    public boolean onTrackballEvent(final MotionEvent event) {
        boolean result = false;
        synchronized (mOverlays) {
            // Iterate our overlay list, handling tap events. Stop when an
            // overlay accepts it.
            for (int i = mOverlays.size() - 1; i >= 0; i--) {
                final Overlay overlay = mOverlays.get(i);
                // Trackball events go to overlays, last-added first, and never pan the map.
                result = overlay.onTrackballEvent(event, this);
                if (result) {
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        mMapController.stopPanning();
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    public void onFocusChanged(final boolean gainFocus, final int direction,
            final Rect previouslyFocusedRect) {
        // Stop any panning when the focus changes
        mMapController.stopPanning();
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    protected void onVisibilityChanged(final View changedView,
            final int visibility) {
        if (mZoomButtonsController != null) {
            mZoomButtonsController.setVisible(false);
        }
        if (mZoomControls != null) {
            mZoomControls.setVisibility(INVISIBLE);
        }
        super.onVisibilityChanged(changedView, visibility);
    }

    public void preLoad() {
        updateRequestTiles_AmazonInternal();
    }

    boolean tileCoversCenter_AmazonInternal(final Point tilePixelPosition) {
        // Ranges are half-open over 256 px. Example: centre (240,400) and tile at (0,256): 0 ≤ 240
        // < 256 and 256 ≤ 400 < 512 → covered.
        final Point center = new Point(getMeasuredWidth() / 2, getMeasuredHeight() / 2);

        // Tiles are 256 pixels square
        return tilePixelPosition.x <= center.x
            && center.x < tilePixelPosition.x + MapConstants.TILE_SIZE
            && tilePixelPosition.y <= center.y
            && center.y < tilePixelPosition.y + MapConstants.TILE_SIZE;
    }

    /**
     * These are for internal use only. Please don't use without good reason.
     */
    static void setProjection_AmazonInternal(final MercatorProjection proj) {
        sProjection = proj;
    }

    void setCenter_AmazonInternal(GeoPoint geoPoint) {
        if (isScrollAnimationInProgress()) {
            // If we are in middle of an animation we can't set the
            // center because it would get over-written when the animation
            // completes so we do setCenter when it finishes
            mDeferredCenter = geoPoint;
        } else {
            // Set the center of the current projection
            getProjection_AmazonInternal().setCenter(geoPoint);
            // Tiles and children are refreshed only once the view has a size.
            if (mMeasured) {
                updateRequestTiles_AmazonInternal();
                // Update the child views right after the center moved
                layoutChildrenOnUithread_AmazonInternal();
            }
        }
    }

    void animateTo_AmazonInternal(final GeoPoint point, final Message message,
            final Runnable runnable) {
        // Only run this code if we have a valid set of co-ordinates to animate
        // to...
        if (point != null) {
            mAnimationDest = point;
            mAnimationMessage = message;
            mAnimationRunnable = runnable;

            // if this method gets called before the view has been measured defer everything
            // until the next onDraw()
            if (!mMeasured) {
                mDeferredAnimateTo = true;
            } else {
                startScrollAnimationProgress();
                mAnimationSrc = getMapCenter();
                // startPoint is the destination's pixel, and currentPoint is the present centre's
                // pixel.
                final Point startPoint = getProjection().toPixels(mAnimationDest, null);
                final Point currentPoint = getProjection().toPixels(mAnimationSrc, null);

                mIsFirstAnimationFrame = true;
                int dX = startPoint.x - currentPoint.x;
                int dY = startPoint.y - currentPoint.y;
                // The scroll runs 1000 ms over the pixel delta; computeScroll turns each step into
                // onScrollBy.
                mScroller.startScroll(currentPoint.x, currentPoint.y, dX, dY, MapConstants.ANIMATION_DURATION);
                invalidateOnUiThread_AmazonInternal();
            }
        }
    }

    void stopAnimation_AmazonInternal(final boolean jumpToFinish) {
        // The message and runnable are dropped so neither fires for a stopped animation.
        mAnimationMessage = null;
        mAnimationRunnable = null;
        stopAnimation_AmazonInternal();
        // Progress has already ended, so the destination is applied at once. Otherwise the map
        // animates back to where it started.
        if (jumpToFinish && mAnimationDest != null) {
            setCenter_AmazonInternal(mAnimationDest);
        } else {
            animateTo_AmazonInternal(mAnimationSrc, null, null);
        }
        mAnimationSrc = null;
        mAnimationDest = null;
    }

    private void stopAnimation_AmazonInternal() {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        endScrollAnimationProgress();
        runAnyDeferredUntilAnimateDoneActions();
    }

    private void runAnyDeferredUntilAnimateDoneActions() {
        if (mDeferZoomToSpanUntilAnimateDone) {
            zoomToSpan_AmazonInternal(mDeferZoomToSpanUntilAnimateDoneLatSpanE6,
                    mDeferZoomToSpanUntilAnimateDoneLonSpanE6);
            mDeferZoomToSpanUntilAnimateDone = false;
        }
    }

    /**
     * Invalidates the MapView on the UI thread. This enables other threads
     * to invalidate MapView's rendering.
     */
    void invalidateOnUiThread_AmazonInternal() {
        mParent.runOnUiThread(mInvalidateRunnable);
    }

    private final Runnable mInvalidateRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    /** Used to execute a given Runnable on the UI thread.
     * @param runnable the runnable that will be run on the UI thread
     */
    void runOnUiThread_AmazonInternal(final Runnable runnable) {
        mParent.runOnUiThread(runnable);
    }

    // The highest zoom level restored from a saved map state
    static final int MAX_ZOOM_LEVEL_LIMIT = 15;
    // The minimum zoom level which we may render
    static final int MIN_ZOOM_LEVEL = 1;

    int setZoom_AmazonInternal(final int aZoomLevel) {
        final int currentZoomLevel = getProjection_AmazonInternal().getZoom();
        int newZoom;

        // setZoom returns false for an out-of-range level, and then nothing changes.
        if (getProjection_AmazonInternal().setZoom(aZoomLevel)) {
            newZoom = getProjection_AmazonInternal().getZoom();
            updateRequestTiles_AmazonInternal();
            // A zoom invalidates the pixel path of a running animateTo, so it restarts toward the
            // same destination from the current centre. stopAnimation also runs any deferred
            // zoomToSpan first.
            if (isScrollAnimationInProgress()) {
                stopAnimation_AmazonInternal();
                animateTo_AmazonInternal(mAnimationDest, mAnimationMessage, mAnimationRunnable);
            } else {
                invalidateOnUiThread_AmazonInternal();
            }
        } else {
            // Don't change anything because the zoom is out of range
            newZoom = currentZoomLevel;
        }
        return newZoom;
    }

    /**
     * Method is also used to set up the request tiles for the new center.
     * <p>
     * Called from {@link MapView#computeScroll()} and while panning.
     *
     * @param dX X distance scrolled
     * @param dY Y distance scrolled
     */
    void onScrollBy_AmazonInternal(final float dX, final float dY) {
        // This accumulates the scroll since the last draw, so onDraw can shift the retained
        // snapshot by the same amount.
        mScaleCanvasDx += dX;
        mScaleCanvasDy += dY;
        getProjection_AmazonInternal().updateCenter(dX, dY);
        // Don't fetch tiles while a fling moves fast
        final float deltaMoved = MapConstants.ANIMATION_NO_FETCH_PIXEL_THRESHOLD;
        mTileSet.setFetchEnabled((mScroller.isFinished())
                || (dX > -deltaMoved && dX < deltaMoved && dY > -deltaMoved && dY < deltaMoved));
        updateRequestTiles_AmazonInternal();
        // we use alternative to ask layoutChildren to be called on the ui
        // thread
        layoutChildrenOnUithread_AmazonInternal();
    }

    boolean onZoomIn_AmazonInternal() {
        boolean isZoomed = false;
        if (getProjection_AmazonInternal().zoomIn()) {
            final int measuredViewWidth = getMeasuredWidth();
            final int measuredViewHeight = getMeasuredHeight();
            interruptScroll();
            // zoomIn returns false at the limit and then nothing animates. The snapshot scales
            // from 1 to 2 about the view centre.
            animateZoom_AmazonInternal(measuredViewWidth, measuredViewHeight, 1, 2,
                measuredViewWidth / 2, measuredViewHeight / 2);
            isZoomed = true;
        }
        return isZoomed;
    }

    boolean onZoomInFixing_AmazonInternal(final int x, final int y) {
        boolean isZoomed = false;

        // Firstly, find out what is going to be the new center if we zoom in
        final int newX = (getMeasuredWidth() / 2 - x) / 2 + x;
        final int newY = (getMeasuredHeight() / 2 - y) / 2 + y;
        final GeoPoint newCenter = getProjection().fromPixels(newX, newY);

        // Next increment the projection
        if (getProjection_AmazonInternal().zoomIn()) {
            interruptScroll();
            // interruptScroll has just ended any scroll animation, so this centre is applied at
            // once rather than stored in mDeferredCenter.
            setCenter_AmazonInternal(newCenter);
            animateZoom_AmazonInternal(getMeasuredWidth(), getMeasuredHeight(), 1, 2, x, y);
            isZoomed = true;
        }
        return isZoomed;
    }

    boolean onZoomOut_AmazonInternal() {
        boolean isZoomed = false;
        if (getProjection_AmazonInternal().zoomOut()) {
            final int measuredViewWidth = getMeasuredWidth();
            final int measuredViewHeight = getMeasuredHeight();
            interruptScroll();
            // The snapshot shrinks from 1 to 0.5 about the view centre.
            animateZoom_AmazonInternal(measuredViewWidth, measuredViewHeight, 1, 0.5f,
                measuredViewWidth / 2, measuredViewHeight / 2);
            isZoomed = true;
        }
        return isZoomed;
    }

    boolean onZoomOutFixing_AmazonInternal(final int x, final int y) {
        boolean isZoomed = false;
        // Firstly, find out what is going to be the new center if we zoom out
        final int newX = (getMeasuredWidth() / 2 - x) * 2 + x;
        final int newY = (getMeasuredHeight() / 2 - y) * 2 + y;
        final GeoPoint newCenter = getProjection().fromPixels(newX, newY);

        // Then decrement the projection
        if (getProjection_AmazonInternal().zoomOut()) {
            interruptScroll();
            setCenter_AmazonInternal(newCenter);
            animateZoom_AmazonInternal(getMeasuredWidth(), getMeasuredHeight(), 1, 0.5f, x, y);
            isZoomed = true;
        }
        return isZoomed;
    }

    private void interruptScroll() {
        if (isScrollAnimationInProgress()) {
            stopAnimation_AmazonInternal();
            mScrollInterrupted = true;
        }
    }

    void onPause_AmazonInternal() {
        // Tiles are dropped on pause; onDraw requests them again when the set is empty.
        mTileSet.clear();
        mMapState.saveMapState();
    }

    /**
     * Function called when the MapView has been zoomed or pinched, in order to
     * animate the zoom.
     *
     * @param oldWidth Width of the map.
     * @param oldHeight Height of the map.
     * @param startScale Scale at the start of the animation
     * @param endScale Amount to scale in the end
     * @param pivotX X pivot of the scaling
     * @param pivotY Y pivot of the scaling
     */
    void animateZoom_AmazonInternal(final int oldWidth, final int oldHeight, float startScale,
            float endScale, final float pivotX, final float pivotY) {
        // If there's an animation running, then we want to compound the change
        // into the animation. So we configure the drawing canvas & projection
        // exactly as if the existing animation had completed.
        if (mScalerCanvas != null) {
            // get MapView & projection as at animation end-point
            final long ctm = getCurrentAnimationTime_AmazonInternal();
            // A zoom that arrives during a running zoom continues from the current on-screen scale
            // and multiplies the target. Example: a 1→2 zoom caught at 1.5, followed by another
            // zoom in, animates 1.5 → 4.
            startScale = getScaleAt(mScalerCanvas, ctm);
            endScale = endScale * getScaleAtEnd(mScalerCanvas);
        } else {
            // If we have a bitmap & we're not pinching, destroy the bitmap
            // because otherwise we'll get flicker
            if (mScaleMapViewBitmap != null
                    && mCurrentUserInteraction != TouchInteraction.PINCH) {
                mScaleMapViewBitmap.recycle();
                mScaleMapViewBitmap = null;
            }
        }

        // If we don't have a bitmap (any more), we need to make one now
        if (mScaleMapViewBitmap == null) {
            // The snapshot is drawn before updateRequestTiles, so it still holds the previous
            // zoom's tiles.
            createScaleCanvas();
            drawAllTiles(mScaleCanvas);
            mFinishedDrawing = false;
        }

        // Tiles for the new zoom are requested only after the snapshot has been taken.
        updateRequestTiles_AmazonInternal();

        // Next we need to create the animation and use it
        setScalers(oldWidth, oldHeight, startScale, endScale, pivotX,
            pivotY);

        invalidateOnUiThread_AmazonInternal();

    }

    // Sets up a zoom scale animation
    void configureScaleAnimation_AmazonInternal(final ScaleAnimation animation, final int oldWidth,
            final int oldHeight) {
        animation.initialize(oldWidth, oldHeight, 0, 0);
        animation.setInterpolator(ZOOM_ANIMATION_INTERPOLATOR);
        animation.setDuration(ZOOM_ANIMATION_DURATION);
        // Fill-after keeps the end scale after the animation ends. The frame where hasEnded()
        // becomes true therefore still draws at the final scale.
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        // -1 is Animation.START_ON_FIRST_FRAME: the clock starts at the first getTransformation
        // call in onDraw, not now.
        animation.setStartTime(-1L);
    }

    void setTileSet_AmazonInternal(final TileSet aTileSource) {
        mTileSet = aTileSource;
    }

    void setWindowManager_AmazonInternal(final WindowManager wm) {
        mWindowManager = wm;
    }

    void setStreetLayer_AmazonInternal(final StreetLayer streetLayer) {
        mStreetLayer = streetLayer;
    }

    StreetLayer getStreetLayer_AmazonInternal() {
        return mStreetLayer;
    }

    void setScroller_AmazonInternal(final Scroller s) {
        mScroller = s;
    }

    Scroller getScroller_AmazonInternal() {
        return mScroller;
    }

    VelocityTracker getVelocityTracker_AmazonInternal() {
        return mVelocityTracker;
    }

    void setZoomButtonsController_AmazonInternal(final ZoomButtonsController zb) {
        mZoomButtonsController = zb;
    }

    ZoomButtonsController getZoomButtonController_AmazonInternal() {
        return mZoomButtonsController;
    }

    void setZoomControls_AmazonInternal(final ZoomControls zc) {
        mZoomControls = zc;
    }

    ZoomControls getZoomControls_AmazonInternal() {
        return mZoomControls;
    }

    void setBuiltInZoomControls_AmazonInternal(final boolean bzc) {
        mUsingBuiltInZoomControls = bzc;
        mZoomButtonsController.setVisible(bzc);
    }

    void validateZoomButtons_AmazonInternal() {
        // zoomInEnabled is true below MAX_ZOOM_LEVEL and drives zoom-in. zoomOutEnabled is true
        // above MIN_ZOOM_LEVEL and drives zoom-out.
        final boolean zoomInEnabled = this.getProjection_AmazonInternal().getZoom() != MapView.MAX_ZOOM_LEVEL;
        final boolean zoomOutEnabled = this.getProjection_AmazonInternal().getZoom() != MapView.MIN_ZOOM_LEVEL;

        // We have to update both the button contoller (for true things) and the
        // simple zoom
        mZoomButtonsController.setZoomInEnabled(zoomInEnabled);
        mZoomButtonsController.setZoomOutEnabled(zoomOutEnabled);
        mZoomControls.setIsZoomInEnabled(zoomInEnabled);
        mZoomControls.setIsZoomOutEnabled(zoomOutEnabled);
    }

    boolean isUsingBuiltInZoomControls_AmazonInternal() {
        return mUsingBuiltInZoomControls;
    }

    ReticleDrawMode getReticleDrawMode_AmazonInternal() {
        return mReticleDrawMode;
    }

    void setMidpoint_AmazonInternal(final PointF midPoint) {
        this.mMidPoint = midPoint;
    }

    void onPinch_AmazonInternal(final float s) {
        float endScale = 1.0f;
        // A local copy of s, so the field mScaleFactor keeps the last pinch factor.
        float scaleFactor = s;
        int currZoom = getProjection_AmazonInternal().getZoom();
        int scalerR = 0;

        final int oldWidth = getMeasuredWidth();
        final int oldHeight = getMeasuredHeight();

        // Will prevent multiple events
        if (s > MapConstants.ZOOM_IN_SCALE_FACTOR_THRESHOLD) {
            // Each halving of the factor is one zoom level. Example: s = 3 gives 3 → 1.5 → 0.75,
            // so scalerR is 2 and endScale is 4. The loop stops at MAX_ZOOM_LEVEL, so it never
            // asks for a level past the limit.
            while (scaleFactor > 1.0f
                    && (currZoom + scalerR) < MapView.MAX_ZOOM_LEVEL) {
                scaleFactor /= 2;
                endScale *= 2;
                scalerR++;
            }
        } else if (s < MapConstants.ZOOM_OUT_SCALE_FACTOR_THRESHOLD) {
            while (scaleFactor < 1.0f
                    && (currZoom + scalerR) > MapView.MIN_ZOOM_LEVEL) {
                scaleFactor *= 2;
                endScale /= 2;
                scalerR--;
            }
        }

        // Evaluate the new center
        if (scalerR != 0) {
            // Each level of zoom halves (in) or doubles (out) the offset between the pinch
            // midpoint and the view centre, so the map point under the midpoint stays put.
            // Example: width 480, midpoint x 100, scalerR 1: (240 - 100) * 0.5 + 100 = 170; with
            // scalerR -1: (240 - 100) * 2 + 100 = 380.
            int newX = (int)((int)(oldWidth / 2 - mMidPoint.x) * Math.pow(2.0,
                    0 - scalerR) + mMidPoint.x);
            int newY = (int)((int)(oldHeight / 2 - mMidPoint.y) * Math.pow(2.0,
                    0 - scalerR) + mMidPoint.y);
            int newZoom = getProjection_AmazonInternal().getZoom() + scalerR;

            // fromPixels runs before setZoomAndCenter, so the new centre is read at the old zoom,
            // in the same pixel space as newX and newY.
            GeoPoint newCenter = getProjection().fromPixels(newX, newY);
            getProjection_AmazonInternal().setZoomAndCenter(newZoom, newCenter);
            validateZoomButtons_AmazonInternal();
        }
        // This runs even when no level changed, so the snapshot always animates from the finger
        // scale s to endScale.
        animateZoom_AmazonInternal(oldWidth, oldHeight, s, endScale, mMidPoint.x,
                mMidPoint.y);

    }

    private final ZoomButtonsController.OnZoomListener mOnZoomListener = new ZoomButtonsController.OnZoomListener() {
        @Override
        public void onZoom(final boolean zoomIn) {
            MapView.this.onZoomControlZoom(zoomIn);
        }

        @Override
        public void onVisibilityChanged(final boolean visible) {
        }
    };

    private final android.view.View.OnClickListener mOnZoomIn = new android.view.View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Z+1
            onZoomControlZoom(true);
        }
    };

    private final android.view.View.OnClickListener mOnZoomOut = new android.view.View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Z-1
            onZoomControlZoom(false);
        }
    };

    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {

            switch (msg.what) {
                case MSG_DISMISS_ZOOM_CONTROLS:
                    mZoomControls.setVisibility(INVISIBLE);
                    break;
                default:

                    break;
            }
        }
    };

    interface OnDrawCallBack {
        void onDrawCallBack();
    }

    long getCurrentAnimationTime_AmazonInternal() {
        return AnimationUtils.currentAnimationTimeMillis();
    }

    ZoomButtonsController.OnZoomListener getOnZoomListener_AmazonInternal() {
        return mOnZoomListener;
    }

    Handler getHandler_AmazonInternal() {
        return mHandler;
    }

    void stopPanning_AmazonInternal() {
        // not used...
    }

    /*
     * Creates the two scale animations used for a zoom: one for drawing the
     * map snapshot and one for altering the projection.
     */
    private void setScalers(final int oldWidth, final int oldHeight,
            final float startScale, final float endScale, final float pivotX,
            final float pivotY) {
        // This scaler is what we draw the map snapshot with
        mScalerCanvas = new ScaleAnimation(startScale, endScale, startScale,
            endScale, pivotX, pivotY);
        configureScaleAnimation_AmazonInternal(mScalerCanvas, oldWidth, oldHeight);

        // This scaler is what is used to alter the projection
        mScalerProjection = new ScaleAnimation(startScale / endScale, 1.0f,
            startScale / endScale, 1.0f, pivotX, pivotY);
        configureScaleAnimation_AmazonInternal(mScalerProjection, oldWidth, oldHeight);
    }

    private float getScaleAtEnd(final ScaleAnimation animation) {
        return getScaleAt(animation, animation.getStartTime() + animation.getDuration());
    }

    private float getScaleAt(final ScaleAnimation animation, final long when) {
        Transformation t = new Transformation();
        animation.getTransformation(when, t);
        float[] values = new float[9];
        t.getMatrix().getValues(values);
        // Only the X scale is read; both axes always get the same scale here.
        return values[Matrix.MSCALE_X];
    }

    private long mFPSStartTime = -1;
    private long mFPSPrevTime = -1;
    private int mFPSNumFrames;
    private float mFPS = 0f;
    private static final boolean DEBUG_FPS = false;

    private void trackFPS() {
        long drawTime = System.currentTimeMillis();

        if (mFPSStartTime < 0) {
            mFPSPrevTime = drawTime;
            mFPSStartTime = drawTime;
            mFPSNumFrames = 0;
        } else {
            mFPSNumFrames++;
            long timeThisFrame = (drawTime - mFPSPrevTime);
            long totalTime = drawTime - mFPSStartTime;
            mFPSPrevTime = drawTime;

            if (totalTime > 1000) {
                mFPS = (mFPSNumFrames * 1000.0f) / totalTime;
                mFPSStartTime = drawTime;
                mFPSNumFrames = 0;
            }
        }
    }

    private PointF mLastAnimationStep;

    /**
     * Given a motion event, return a PointF of the middle of two touch points
     *
     * @param ev The motionEvent a scale event is happening over
     * @return The midpoint between the two events
     * {@link MapView#calculateSeparation(MotionEvent)}
     */
    private PointF calculateMidPoint(final MotionEvent ev) {
        // Only pointers 0 and 1 are used; the event needs at least two.
        float x = ev.getX(0) + ev.getX(1);
        float y = ev.getY(0) + ev.getY(1);
        return new PointF(x / 2.f, y / 2.f);
    }

    /** Given a motion event, return the distance between two touch points
     * @param ev The motionEvent a scale event is happening over
     * @return The distance between the two events
     * {@link MapView#calculateMidPoint(MotionEvent)}
     */
    private float calculateSeparation(final MotionEvent ev) {
        float x = ev.getX(0) - ev.getX(1);
        float y = ev.getY(0) - ev.getY(1);
        // Example: (0,0) and (30,40) → 50.
        return FloatMath.sqrt(x * x + y * y);
    }

    private void updateRequestTiles_AmazonInternal() {
        getProjection_AmazonInternal().updateTileset(mTileSet);
    }

    private final TileSet.TilesRefreshedListener mTileDataRefreshedListener = new TileSet.TilesRefreshedListener() {
        @Override
        public void onNewDataAvailable() {
            invalidateOnUiThread_AmazonInternal();
        }
    };

    private WindowManager getWindowManager() {
        if (mWindowManager == null) {
            mWindowManager = (WindowManager)getContext().getSystemService(
                Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }

    private Point getScreenSize() {
        final Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Entry point for zoom events from the zoom controls
     *
     * @param zoomIn True to zoom in, false to zoom out
     */
    private void onZoomControlZoom(final boolean zoomIn) {
        if (zoomIn) {
            mMapController.zoomIn();
        } else {
            mMapController.zoomOut();
        }
        // Buttons are re-enabled or disabled after each step, so they stop at the zoom limits.
        validateZoomButtons_AmazonInternal();
    }

    /**
     * Given an integer, verifies whether it is a valid zoom level and
     * returns it, capped at MAX_ZOOM_LEVEL_LIMIT.
     *
     * @param zoom the zoom level to check
     * @return a valid zoom level, if the passed in zoom was valid, -1 if it is
     *         not valid
     */
    private int normalizeZoom(final int zoom) {
        // Example: 18 → 15, 0 → -1, 22 → -1.
        int normalizedZoom = NO_ZOOM;
        if (zoom >= MIN_ZOOM_LEVEL && zoom <= MAX_ZOOM_LEVEL) {
            normalizedZoom = Math.min(zoom, MAX_ZOOM_LEVEL_LIMIT);
        }
        return normalizedZoom;
    }

    /**
     * Initialized the projections for the map view. The projection is the
     * basic math to convert between lat/lon space and pixel space.
     */
    void initializeProjection_AmazonInternal() {

        // The projection is created once per process, and saved state is restored only then. The
        // measured size is still 0 here; onMeasure sets the real size.
        if (sProjection == null) {
            sProjection = new MercatorProjection(LocaleDefaults.getDefaultZoom(),
                    getMeasuredWidth(), getMeasuredHeight(),
                DEFAULT_MAP_TYPE);
            mMapState.restoreMapState();
        }
    }

    void setTileLoadingBitmap_AmazonInternal(Bitmap b) {
        mTileLoadingBitmap = b;
    }

    void setWatermarkBitmap_AmazonInternal(Bitmap b) {
        mBrandingWatermark = b;
    }

    void setParent_AmazonInternal(MapActivity activity) {
        mParent = activity;
    }

    void setZoomCompleteHook_AmazonInternal(Runnable r) {
        mZoomCompleteHook = r;
    }

    void setOnDrawCallBack(OnDrawCallBack callBack) {
        mOnDrawCallBack = callBack;
    }

    /**
     * The following methods are for internal use only (AmazonInternal). Third
     * party developers are not recommended to use these methods.
     */
    MercatorProjection getProjection_AmazonInternal() {
        return sProjection;
    }

    void saveMapStateToBuffer_AmazonInternal(final byte[] buffer) {
        AtomicInteger offset = new AtomicInteger(0);

        // Version - to help support compatibility future format changes
        MapState.writeByteToByteArray(buffer, offset, mMapState.getMapStateVersion());

        // Zoom level
        byte zoom = (byte)this.getZoomLevel();
        MapState.writeByteToByteArray(buffer, offset, zoom);

        // Center Position
        GeoPoint center = this.getMapCenter();
        MapState.writeIntToByteArray(buffer, offset, center.getLatitudeE6());
        MapState.writeIntToByteArray(buffer, offset, center.getLongitudeE6());

        // Map view styles
        MapState.writeBooleanToByteArray(buffer, offset, isSatellite());
        MapState.writeBooleanToByteArray(buffer, offset, isStreetView());
        MapState.writeBooleanToByteArray(buffer, offset, isTraffic());

        // Zoom to buttons
        MapState.writeBooleanToByteArray(buffer, offset, mUsingBuiltInZoomControls);

        // The Reticle Mode
        MapState.writeIntToByteArray(buffer, offset, this.mReticleDrawMode.ordinal());

        // Reserved: 2 bytes
        MapState.writeByteToByteArray(buffer, offset, (byte)0); // Reserved 1
        MapState.writeByteToByteArray(buffer, offset, (byte)0); // Reserved 2
    }

    void restoreMapStateFromBuffer_AmazonInternal(final byte[] buffer) {

        AtomicInteger offset = new AtomicInteger(0);

        // Check the version number matches that which we understand
        byte mapStateDataVersion = MapState.readByteFromByteArray(buffer, offset);

        // On a version mismatch nothing else is read and the map is left unchanged.
        if (mapStateDataVersion == mMapState.getMapStateVersion()) {

            // Zoom level
            byte zoomlevel = MapState.readByteFromByteArray(buffer, offset);
            // A stored zoom above MAX_ZOOM_LEVEL_LIMIT is lowered to it; an invalid one is
            // skipped.
            int normalizedZoom = this.normalizeZoom(zoomlevel);
            if (normalizedZoom != NO_ZOOM) {
                mMapController.setZoom(normalizedZoom);
            }

            // Center Position
            int latitudeE6 = MapState.readIntFromByteArray(buffer, offset);
            int longitudeE6 = MapState.readIntFromByteArray(buffer, offset);
            // Validate the lat/lon before setting the map position
            if (latitudeE6 >= MapConstants.MINIMUM_LATITUDE_E6 && latitudeE6 <= MapConstants.MAXIMUM_LATITUDE_E6
                    && longitudeE6 >= MapConstants.MINIMUM_LONGITUDE_E6 && longitudeE6 <= MapConstants.MAXIMUM_LONGITUDE_E6) {
                this.setCenter_AmazonInternal(new GeoPoint(latitudeE6, longitudeE6));
            }

            // Map view styles
            this.setSatellite(MapState.readBooleanFromByteArray(buffer, offset));
            this.setStreetView(MapState.readBooleanFromByteArray(buffer, offset));
            this.setTraffic(MapState.readBooleanFromByteArray(buffer, offset));

            // Zoom to buttons
            this.setBuiltInZoomControls_AmazonInternal(MapState.readBooleanFromByteArray(buffer, offset));

            // The Reticle Mode
            int reticleDrawMode = MapState.readIntFromByteArray(buffer, offset);
            // Out-of-range ordinals fall back to the default mode.
            if (reticleDrawMode >= 0 && reticleDrawMode < ReticleDrawMode.values().length ) {
                mReticleDrawMode = ReticleDrawMode.values()[reticleDrawMode];
            } else {
                // If the value could not be retrieved from the persisted data,
                // revert back to the default reticle mode setting
                mReticleDrawMode = DEFAULT_RETICLE_DRAW_MODE;
            }

        } else {
            // The persisted map state has an unexpected data version; count it
            // and leave the map as it is.
            MetricsHelper.incrementGlobalAndPerAppCounters(
                "logE.MapView.restoreMapStateFromBuffer.mismatchedDataVersion");
        }
    }

    void setMapState_AmazonInternal(MapState mapState) {
        mMapState = mapState;
    }

    MapState getMapState_AmazonInternal() {
        return mMapState;
    }

    void sendTapToOverlays_AmazonInternal(int x, int y) {
        synchronized (mOverlays) {
            // The tap is converted to a GeoPoint once, and overlays are asked last-added first.
            GeoPoint tapPoint = getProjection().fromPixels(x, y);

            // Iterate our overlay list, handling tap events. Stop when an
            // overlay accepts it.
            for (int i = mOverlays.size() - 1; i >= 0; i--) {
                final Overlay overlay = mOverlays.get(i);
                if (overlay.onTap(tapPoint, this)) {
                    break;
                }
            }
        }
    }

    /**
     * Zoom in/out to the given bounding box (defined by lat/lon spans).
     *
     * @param latSpanE6
     *            Latitude span, in degrees e6 (7.9 degrees should be given as
     *            7,900,000)
     * @param lonSpanE6
     *            Longitude span, in degrees e6 (179.9 degrees should be given
     *            as 179,900,000)
     */
    void zoomToSpan_AmazonInternal(final int latSpanE6, final int lonSpanE6) {
        // Before measure the spans cannot be computed (the latitude span reads 0), so the request
        // waits for onMeasure. Only the last request is kept.
        if (!mMeasured) {
            mDeferZoomToSpanUntilOnMeasure = true;
            mDeferZoomToSpanUntilOnMeasureLatSpanE6 = latSpanE6;
            mDeferZoomToSpanUntilOnMeasureLonSpanE6 = lonSpanE6;
        } else if (mScroller != null && !mScroller.isFinished()) {
            mDeferZoomToSpanUntilAnimateDone = true;
            mDeferZoomToSpanUntilAnimateDoneLatSpanE6 = latSpanE6;
            mDeferZoomToSpanUntilAnimateDoneLonSpanE6 = lonSpanE6;
        } else {
            int currentZoom = getZoomLevel();

            int currLatSpanE6 = getLatitudeSpan();
            int currLonSpanE6 = getLongitudeSpan();

            // While the visible span is smaller than requested, zoom out
            while ((currLatSpanE6 < latSpanE6 || currLonSpanE6 < lonSpanE6)
                    && currentZoom > MIN_ZOOM_LEVEL) {
                // The projection is changed directly, without animation; tiles are refreshed once
                // after both loops.
                getProjection_AmazonInternal().setZoom(--currentZoom);
                currLatSpanE6 = getLatitudeSpan();
                currLonSpanE6 = getLongitudeSpan();
            }

            // While the visible span is more than twice the requested, zoom in
            while (currLatSpanE6 > (latSpanE6 * 2)
                    && currLonSpanE6 > (lonSpanE6 * 2)
                    && currentZoom < MAX_ZOOM_LEVEL) {
                getProjection_AmazonInternal().setZoom(++currentZoom);
                currLatSpanE6 = getLatitudeSpan();
                currLonSpanE6 = getLongitudeSpan();
            }

            // Now refresh the tiles and invalidate
            updateRequestTiles_AmazonInternal();
            invalidateOnUiThread_AmazonInternal();
        }
    }


    boolean getFinishedDrawing_AmazonInternal() {
        return mFinishedDrawing;
    }

    TileType getMapType_AmazonInternal() {
        return getProjection_AmazonInternal().getMapType();
    }
}
