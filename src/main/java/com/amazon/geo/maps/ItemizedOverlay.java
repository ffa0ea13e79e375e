package com.amazon.geo.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Base class for managing a set of OverlayItems to be displayed on a map.
 * Classes that extend this allow an implementation of the
 * {@link #createItem(int)} factory method within this class to populate the
 * Overlay with all of the OverlayItems. This implementation allows the
 * subclasses to only focus on the markers of the Overlay and not the Overlay
 * contents as a whole.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends
        Overlay implements Overlay.Snappable {
	private static final boolean DEBUG = false;
    private static final String TAG = "Map-ItemizedOverlay";

    /**
     * Sentinel meaning no item has set the bounds yet. The span getters return 0 while the minimum
     * still holds it.
     */
    private static final int NO_LATLON_VALUE = Integer.MAX_VALUE;
    static final int NO_FOCUS_INDEX = -1;
    /**
     * State with no pressed, selected or focused bit. determineItemState returns this for an
     * untouched item.
     */
    static final int ITEM_STATE_NORMAL = 0; 
    
    /**
     * 현재 focus된 item의 index.
     */
    private int mCurrentFocusIndex = NO_FOCUS_INDEX;
    
    /**
     * Bounds of the item coordinates, NO_LATLON_VALUE while no item has been added.
     */
    private int mMinLatitudeE6 = NO_LATLON_VALUE;
    private int mMaxLatitudeE6 = NO_LATLON_VALUE;
    private int mMinLongitudeE6 = NO_LATLON_VALUE;
    private int mMaxLongitudeE6 = NO_LATLON_VALUE;

    
    /**
     * Items in createItem index order. The indexes passed to getItem and onTap(int) refer to this
     * list.
     */
    private final List<Item> mItems = new ArrayList<Item>(); 
    
    /**
     * Items in paint order, bottom first. Hit tests walk it from the end so the topmost marker
     * wins.
     */
    private final List<Item> mDrawOrderItems = new ArrayList<Item>(); 
    /**
     * Latitude ranking, filled on first use. Only populate() empties it, so latitudes changed
     * afterwards are not re-ranked until the next populate().
     */
    private final List<Item> mRankedItemsDefault = new ArrayList<Item>();  
    
    private final Comparator<Item> mLatitudeComparator = new LatitudeComparator(); 
    
    private final Drawable mDefaultMarker;
    
    private boolean mDrawCurrentFocusedItem = true;
    
    /**
     * populate()가 호출되기 전에는 item 관련 호출 시 IllegalStateException을 날리도록 한다.
     */
    private boolean mPopulateCalled;
    
    /**
     * The item that currently has focus.
     */
    private Item mCurrentFocused;
    
    /**
     * The item that is currently in a "selected" state since it was
     * tapped which triggered the display of its InfoWindow. The item will
     * remain in this "selected" state until it's InfoWindow is closed.
     */
    private Item mCurrentSelected; 
    
    /**
     * The item that is currently in a "pressed" state which is the item that
     * is currently being pressed within the bounds of this {@link ItemizedOverlay}.
     */
    private Item mCurrentPressed;
    
    /**
     * Notified when the focused item changes.
     */
    private OnFocusChangeListener mOnFocusChangeListener;
    
	public ItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    /**
     * populate() calls this once for each index from 0 to size()-1, in that order. The returned
     * items are stored as they are and later matched with equals().
     */
    protected abstract Item createItem(int i);

    /** 
     * 인자값을 주어서 만들어진 Item 객체들의 갯수를 리턴하도록 한다.
     */
    public abstract int size();

    /**
     * Clears first, then fills, and sets mPopulateCalled last. If createItem throws, the overlay
     * stays unpopulated and the item accessors keep throwing IllegalStateException.
     */
    protected final void populate() {
        clearTheDecks();

        final int size = size();
        for (int i = 0; i < size; i++) {
            Item item = createItem(i);
            updateMinMaxLatitudes(item);
            mItems.add(item);
        }

        // The next draw or tap rebuilds the paint order from the new list.
        mItemsDirty = true;
        mPopulateCalled = true;
    }

    /**
     * 기존에 그려준 item들과 focus, 좌표 범위를 초기화한다. populate 안에서만 사용한다.
     */
    private void clearTheDecks() {
        mPopulateCalled = false;

        mCurrentFocusIndex = NO_FOCUS_INDEX;
        mMinLatitudeE6 = NO_LATLON_VALUE;
        mMaxLatitudeE6 = NO_LATLON_VALUE;
        mMinLongitudeE6 = NO_LATLON_VALUE;
        mMaxLongitudeE6 = NO_LATLON_VALUE;
        mCurrentFocused = null;

        mItems.clear();
        mDrawOrderItems.clear();
        mRankedItemsDefault.clear();
    }

    /**
     * 지정한 index에 대응하는 Item 객체를 하나 리턴. 범위 밖이면 null.
     */
    public final Item getItem(int i) {
        checkPopulateCalled();
        Item item = null;
        // An out-of-range index returns null rather than throwing.
        if ((i >= 0) && (i < mItems.size())) {
            item = mItems.get(i);
        }
        return item;
    }

    /**
     * 첫 번째 항목의 위치를 리턴하도록 한다. 항목이 없으면 null.
     */
    public GeoPoint getCenter() {
        checkPopulateCalled();
        GeoPoint center = null;
        // The center is the first item's point, not the middle of the coordinate bounds.
        if (mItems.size() > 0) {
            center = mItems.get(0).getPoint();
        }
        return center;
    }

    /**
     * Sets the focus to the given item.
     * 
     * @param item the item to focus on
     */
    public void setFocus(Item item) {
        setFocusItem(item);
    }

    /**
     * Moves the focus to the next or previous item.
     * 
     * @param forward true of nextFocus, false for previous focus
     * @return the newly focused item, or null if there is none in that direction
     */
    public Item nextFocus(boolean forward) {
        checkPopulateCalled();
        Item newFocus = null;
        // With no focus (index -1), forward gives 0 and backward gives -2, so moving backward from
        // no focus returns null.
        final int index = mCurrentFocusIndex + (forward ? 1 : -1);
        if ((index >= 0) && (index < mItems.size())) {
            newFocus = mItems.get(index);
            setFocus(newFocus);
        }
        return newFocus;
    }

    /**
     * @return the overalyItem currently in focus
     */
    public Item getFocus() {
        return mCurrentFocused;
    }

    /**
     * Sets the index of the last focused item.
     * 
     * @param index the index to focus on
     */
    protected void setLastFocusedIndex(int index) {
        // Only the index changes. mCurrentFocused and the listener are left alone.
        mCurrentFocusIndex = index;
    }

    /** Returns the index of the last focused item. */
    public final int getLastFocusedIndex() {
        return mCurrentFocusIndex;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Drawing before populate() is skipped with a log line instead of the exception the item
        // accessors throw.
        if (!mPopulateCalled) {
            Log.i(TAG, "draw called before populate... ignore");
            return;
        }

        buildDrawOrder_AmazonInternal();

        final Item focus = getFocus();

        // The focused item is skipped here and drawn separately, or not drawn at all after
        // setDrawFocusedItem(false).
        for (int i = 0; i < mDrawOrderItems.size(); i++) {
            final Item item = mDrawOrderItems.get(i);
            if (!item.equals(mCurrentFocused)) {
                final int itemStatus = determineItemState(item);
                drawItem_AmazonInternal(canvas, mapView, shadow, item,
                        itemStatus);
            }
        }

        // the focused item is drawn last so it stays on top
        if (focus != null && mDrawCurrentFocusedItem) {
            final int itemStatus = determineItemState(focus);            
            drawItem_AmazonInternal(canvas, mapView, shadow, focus, itemStatus);
        }
    }

    /**
     * Drawing method for single item. 
     * 
     * @see Overlay#draw(android.graphics.Canvas, MapView, boolean)
     */
    void drawItem_AmazonInternal(Canvas canvas, MapView mapView, boolean shadow,
            Item item, int itemStatus) {
        final Drawable marker = getItemDrawable(item, itemStatus);
        // An item without a drawable for its state is counted and not drawn.
        if (marker == null) {
            MetricsHelper.incrementGlobalAndPerAppCounters(
                    "logE.ItemizedOverlay.drawItem_AmazonInternal.noMarker");
            return;
        }
        final GeoPoint point = item.getPoint();
        final Point mapCoords = mapView.getProjection().toPixels(point, null);
        drawAt_AmazonInternal(canvas, marker, mapCoords.x, mapCoords.y, shadow);
    }

    /**
     * Returns the item's own marker for the given state, or the default marker
     * set to that state.
     * 
     * @param item to draw
     * @param itemState use in conjunction with setState() method of drawable
     * @return an item drawable
     */
    private Drawable getItemDrawable(Item item, int itemState) {
        Drawable marker = item.getMarker(itemState);
        // A per-item marker is used as given. Only the shared default marker has its state set
        // here, so it holds the state of the last item that used it.
        if (marker == null) {
            // use default global Drawable
            marker = mDefaultMarker;
            // we have to set our state
            OverlayItem.setState(marker, itemState);
        }
        return marker;
    }

    /**
     * @param canvas the canvas to where draw
     * @param drawable a marker drawable
     * @param x screen x coord of the marker
     * @param y screen y coord of the marker
     * @param shadow true to draw the shadow, false to draw the overlay contents.
     */
    void drawAt_AmazonInternal(Canvas canvas, Drawable drawable, int x, int y,
            boolean shadow) {
        drawAt(canvas, drawable, x, y, shadow);
    }

    /**
     * Method by which subclasses can control order they are drawn in this
     * overlay. By default items are drawn by descending latitude.
     * 
     * @param drawingOrder from 0 to size()-1 return index to mItems to determine
     *            order
     * @return index into mItems indicating which item to draw for the given
     *         drawing order
     */
    protected int getIndexToDraw(int drawingOrder) {
        // drawingOrder must lie in 0..size()-1, or get() throws IndexOutOfBoundsException.
        // indexOf() returns the first equal item, so two equal items map to one index.
        checkPopulateCalled();
        rankItemsDefault_AmazonInternal();
        final Item item = mRankedItemsDefault.get(drawingOrder);
        return mItems.indexOf(item);
    }

    /** @return the vertical size of the span defined by the items in the overlay */
    public int getLatSpanE6() {
        // The span is 0 with no item or a single item. For items at latitudes 10,000,000 and
        // 12,500,000 it is 2,500,000.
        return (mMinLatitudeE6 != NO_LATLON_VALUE) ? mMaxLatitudeE6 - mMinLatitudeE6 : 0;
    }

    /** @return the horizontal size of the span defined by the items in the overlay */
    public int getLonSpanE6() {
        return (mMinLongitudeE6 != NO_LATLON_VALUE) ? mMaxLongitudeE6 - mMinLongitudeE6 : 0;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event, MapView mapView) {
        return false;
    }

    /**
     * 지정한 좌표에 걸리는 가장 위의 항목 위치를 snapPoint에 넣도록 한다.
     * 
     * @see Overlay.Snappable#onSnapToItem(int, int, Point, MapView)
     */
    @Override
    public boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView) {
        final Point touchCoords = new Point(x, y);

        // Unlike onTap, this does not rebuild the paint order. It uses the order from the last
        // draw or tap.
        for (int i = (mDrawOrderItems.size() - 1); i >= 0; i--) {
            final Item item = mDrawOrderItems.get(i);
            final int status = determineItemState(item);

            if (hitTest(mapView, item, status, touchCoords)) {
                final GeoPoint point = item.getPoint();
                // A hit item without a point is passed over and the search continues downward.
                if (point != null) {
                    mapView.getProjection_AmazonInternal()
                            .toPixels(point, snapPoint);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 이게 item 항목을 누를 때, 항목 INDEX를 알려주도록 한다.
     * 
     * Note: You should not modify the map in this method, and instead if
     * required do so in {@link OnFocusChangeListener#onFocusChanged(ItemizedOverlay, OverlayItem)}.
     *
     * @param index of the item that was tapped
     * @return true to indicate that the tap event has been handled
     */
    protected boolean onTap(int index) {
        return false;
    }

    /**
     * Finds the topmost item hit by the tap, calls {@link #onTap(int)} with its index
     * and focuses it. A tap on no item clears the focus.
     * 
     * {@inheritDoc}
     */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        final Point tap = mapView.getProjection().toPixels(p, null);
        // Rebuilt first so a tap before any draw still sees the current items.
        buildDrawOrder_AmazonInternal();
        for (int i = mDrawOrderItems.size() - 1; i >= 0; i--) {
            final Item item = mDrawOrderItems.get(i);
            final int itemState = determineItemState(item);
            if (hitTest(mapView, item, itemState, tap)) {
                final int index = mItems.indexOf(item);
                if (index != -1) {
                    // The subclass handler runs before the focus moves, so getFocus() inside it
                    // still returns the previous item.
                    boolean hit = onTap(index);
                    final boolean changed = setFocusItem(item);
                    // The map is invalidated here only for an unhandled tap that changed the
                    // focus.
                    if (changed && !hit) {
                        mapView.invalidateOnUiThread_AmazonInternal();
                    }
                    return hit;
                } else {
                    Log.e(TAG, "onTap error: bad hit index");
                    MetricsHelper.incrementGlobalAndPerAppCounters("logE.ItemizedOverlay.buildOrder_AmazonInternal.badHitIndex");
                }
            }
        }
        // A tap that misses every item clears focus and selection, and notifies the listener.
        if (getFocus() != null) {
            setFocusItem(null);
            mapView.invalidateOnUiThread_AmazonInternal();
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        // Masking drops the pointer index bits, so ACTION_POINTER_UP matches for any pointer.
        final int action = (event.getAction() & MotionEvent.ACTION_MASK);
        final Point tap = new Point((int) event.getX(), (int) event.getY());
        
        if (action == MotionEvent.ACTION_DOWN) {
            Item hit = processAllItemsAndGetHitItem(mapView, tap);
            // Redraws only when the pressed item changes, including a touch on empty map while
            // something was pressed.
            if (((hit == null) && (mCurrentPressed != null))
                    || ((hit != null) && (!hit.equals(mCurrentPressed)))) {
                mCurrentPressed = hit;
                mapView.invalidateOnUiThread_AmazonInternal();
            }
            if (mCurrentFocused != null) {
                final int status = determineItemState(mCurrentFocused);
                mCurrentFocused.getMarker(status); 
            }
            // Every new touch ends the selected state.
            mCurrentSelected = null;
        } else if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_POINTER_UP) {
            // don't call onTap from here
            processAllItemsAndGetHitItem(mapView, tap);
            // Lifting any pointer clears the focus and fires the focus listener.
            if (mCurrentFocused != null) {
                setFocusItem(null);
            }
            mCurrentPressed = null;
        }
        return false;
    }

    /**
     * Returns the topmost item in draw order whose marker is hit by the tap, or null.
     */
    private Item processAllItemsAndGetHitItem(MapView mapView, Point tap) {
        Item hitItem = null;
        buildDrawOrder_AmazonInternal();
        // Every item is tested, but only the first hit from the top is kept.
        for (int i = (mDrawOrderItems.size() - 1); i >= 0; i--) {
            final Item item = mDrawOrderItems.get(i);
            final int itemState = determineItemState(item);
            if (hitTest(mapView, item, itemState, tap)) {
                if (hitItem == null) {
                    hitItem = item;
                }
            }
        }
        return hitItem;
    }

    /**
     * Determines the state to draw the item in based on the specified item
     * state: 1 pressed, 2 selected, 4 focused.
     */
    private int determineItemState(Item item) {
        // Bits combine, e.g. pressed and focused gives 1 | 4 = 5. Fields are compared with
        // equals(), so a null field never matches.
        return (item.equals(mCurrentPressed) ? OverlayItem.ITEM_STATE_PRESSED_MASK
                : 0)
                | (item.equals(mCurrentSelected) ? OverlayItem.ITEM_STATE_SELECTED_MASK
                        : 0)
                | (item.equals(mCurrentFocused) ? OverlayItem.ITEM_STATE_FOCUSED_MASK
                        : 0);
    }

    /**
     * Tests whether the tap point hits the item's marker, relative to the item's screen position.
     */
    private boolean hitTest(MapView mapView, Item item, int itemState, Point tap) {
        // Moves the tap into the marker's own space, where bounds sit around (0,0) as boundCenter
        // or boundCenterBottom set them.
        final Point markerPoint = mapView.getProjection().toPixels(
                item.getPoint(), null);
        final Drawable drawable = getItemDrawable(item, itemState);

        return hitTest(item, drawable, tap.x - markerPoint.x, tap.y
                - markerPoint.y);
    }

    /**
     * Test if the item was hit or not.
     * This is for subclasses to do custom hit tests.
     * 
     * @return true if the item was hit, otherwise false.
     */
    protected boolean hitTest(Item item, Drawable marker, int hitX, int hitY) {
        // Works on a copy so the marker's bounds are untouched. Both edges are inclusive, so a tap
        // exactly on the right or bottom edge counts.
        final Rect rect = new Rect(marker.getBounds());
        
        final boolean xAxisHit, yAxisHit;
        xAxisHit = (hitX >= rect.left && hitX <= rect.right);
        
        if (rect.height() >= 0) {
            yAxisHit = (hitY >= rect.top && hitY <= rect.bottom);
        } else {
            // negative height bounds (bottom to top drawing)
            yAxisHit = (hitY <= rect.top && hitY >= rect.bottom);
        }
        return xAxisHit && yAxisHit;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event, MapView mapView) {
        return false;
    }

    /**
     * Controls whether the focused item is drawn by this overlay.
     * By default it is true. To disable simply call 
     * setDrawFocusedItem(false).
     * 
     * @param flag true to draw the focused item.
     */
    public void setDrawFocusedItem(boolean flag) {
        mDrawCurrentFocusedItem = flag;
    }

    /**
     * Sets a listener for when the focused item changes.
     * This is useful for showing relevant UI depending on the currently focused overlay item, 
     * such as text in a TextView in your activity.
     */
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        mOnFocusChangeListener = listener;
    }

    protected static Drawable boundCenter(Drawable balloon) {
        // Centers the marker on the point. A 40x30 drawable gets (-20,-15,20,15), and a 41-wide
        // one still spans -20..20.
        final int width = balloon.getIntrinsicWidth() / 2;
        final int height = balloon.getIntrinsicHeight() / 2;
        balloon.setBounds(-width, -height, width, height);
        return balloon;
    }

    protected static Drawable boundCenterBottom(Drawable balloon) {
        // The bottom middle sits on the point, so the marker rises above it. A 40x30 drawable gets
        // (-20,-30,20,0).
        final int width = balloon.getIntrinsicWidth() / 2;
        final int height = balloon.getIntrinsicHeight();
        balloon.setBounds(-width, -height, width, 0);
        return balloon;
    }

    /**
     * internal use for IDs, only use this at the specific permitted call sites.
     */
    List<Item> getRankedItems_AmazonInternal() {
        return mRankedItemsDefault;
    }

    /**
     * internal use for IDs, only use this at the specific permitted call sites.
     */
    Item getCurrentPressed_AmazonInternal() {
        return mCurrentPressed;
    }

    /**
     * internal use for IDs, only use this at the specific permitted call sites.
     */
    Item getCurrentSelected_AmazonInternal() {
        return mCurrentSelected;
    }

    /**
     * internal use for IDs, only use this at the specific permitted call sites.
     */
    void setCurrentSelected_AmazonInternal(Item item) {
        mCurrentSelected = item;
    }

    /**
     * internal use for IDs, only use this at the specific permitted call sites.
     */
    Item getCurrentFocused_AmazonInternal() {
        return mCurrentFocused;
    }

    /**
     * internal use for IDs, only use this at the specific permitted call sites.
     * 
     * Rebuilds mDrawOrderItems from getIndexToDraw() when the items have changed.
     */
    void buildDrawOrder_AmazonInternal() {
        // Rebuilt only after populate(). An overriding getIndexToDraw must return the same order
        // until then.
        if (mItemsDirty) {
            mDrawOrderItems.clear();
            for (int i = 0; i < mItems.size(); i++) {
                // Each getIndexToDraw result must be a valid index into mItems, or get() throws.
                mDrawOrderItems.add(mItems.get(getIndexToDraw(i)));
            }
            mItemsDirty = false;
        }
    }

    private boolean mItemsDirty;
    
    /**
     * Sets the item as the current focus, and triggers the onFocusChange callback if it is set.
     * 
     * @see #setFocus
     */
    private boolean setFocusItem(Item item) {
        checkPopulateCalled();

        boolean changed = false;
        // Clearing always counts as a change and notifies, even when nothing was focused.
        if (item == null) {
            mCurrentFocused = null;
            mCurrentSelected = null;
            mCurrentFocusIndex = NO_FOCUS_INDEX;
            changed = true;
        } else if (mItems.contains(item)) {
            if (!item.equals(mCurrentFocused)) {
                mCurrentFocused = item;
                mCurrentFocusIndex = mItems.indexOf(item);
                changed = true;
            }
            // Refocusing the current item still marks it selected but reports no change.
            mCurrentSelected = item;
        }

        if (changed && (mOnFocusChangeListener != null)) {
            mOnFocusChangeListener.onFocusChanged(this, mCurrentFocused);
        }
        return changed;
    }

    void rankItemsDefault_AmazonInternal() {
        // Emptiness marks the cache as unfilled. With no items, the empty list is simply sorted
        // again on each call.
        if (mRankedItemsDefault.isEmpty()) {
            mRankedItemsDefault.addAll(mItems);
            Collections.sort(mRankedItemsDefault, mLatitudeComparator);
        }
    }

    private void updateMinMaxLatitudes(Item item) {
        final GeoPoint geo = item.getPoint();

        // check if smaller min latitude:
        final int latitudeE6 = geo.getLatitudeE6();
        // The first item sets both the minimum and the maximum.
        if ((mMinLatitudeE6 == NO_LATLON_VALUE) || (latitudeE6 < mMinLatitudeE6)) {
            mMinLatitudeE6 = latitudeE6;
        }

        // check if larger max latitude:
        if ((mMaxLatitudeE6 == NO_LATLON_VALUE) || (latitudeE6 > mMaxLatitudeE6)) {
            mMaxLatitudeE6 = latitudeE6;
        }

        // check if smaller min longitude:
        final int longitudeE6 = geo.getLongitudeE6();
        if ((mMinLongitudeE6 == NO_LATLON_VALUE) || (longitudeE6 < mMinLongitudeE6)) {
            mMinLongitudeE6 = longitudeE6;
        }

        // check if larger max longitude:
        if ((mMaxLongitudeE6 == NO_LATLON_VALUE) || (longitudeE6 > mMaxLongitudeE6)) {
            mMaxLongitudeE6 = longitudeE6;
        }
    }

    /** Orders items by descending latitude. */
    class LatitudeComparator implements Comparator<Item> {
        @Override
        public int compare(Item a, Item b) {
            final int lat0 = a.getPoint().getLatitudeE6();
            final int lat1 = b.getPoint().getLatitudeE6();
            // Descending order: 45,000,000 sorts before 40,000,000. By default, southern items are
            // drawn later and so appear on top.
            return (lat1 > lat0) ? 1 : ((lat0 > lat1) ? -1 : 0);
        }
    }

    private void checkPopulateCalled() {
        if (!mPopulateCalled) {
            MetricsHelper.incrementGlobalAndPerAppCounters("logE.ItemizedOverlay.checkPopulateCalled.populateNotYetCalled");
            // Every item accessor throws this before populate(). draw() checks the same flag but
            // only logs.
            throw new IllegalStateException("populate() not yet called");
        }
    }

    /**
     * Listener interface for focus changes on overlays
     */
    public interface OnFocusChangeListener {
        void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus);
    }
}
