package com.amazon.geo.maps;

import android.graphics.drawable.Drawable;

/**
 * This class is decorator for a single overlay item that is meant to be passed to 
 * {@link ItemizedOverlay} objects.<p>
 * Typical use is the following:
 * <pre>
 * {@code 
 * // MapView v  
 * // ... 
 * 
 * // Drawable d
 * // .... 
 * 
 * OverlayItem[] items = 
 * ...
 * { 
 *      stuff.add(new OverlayItem(new GeoPoint(49000000, 14000000), "Prueba", "Test")); 
 * }
 * 
 * // ItemizedOverlay io
 * io = new ItemizedOverlay(this, items);
 * 
 * v.getOverlays().add(io);
 * }
 * </pre>
 *
 *@excludeFromDocs
 */
public class OverlayItem {
	private static final String TAG = "Map-OverlayItem";
	private static final boolean DEBUG = false;

	protected final GeoPoint mPoint;
	protected final String mTitle;
	protected final String mSnippet;
	protected Drawable mMarker = null;

	/**
	 *Mask for drawable state "pressed".
	 */
	public static final int ITEM_STATE_PRESSED_MASK = 1; 

	/**
	 * Mask for drawable state "selected".
	 */
	public static final int ITEM_STATE_SELECTED_MASK = 2; 
	
	/**
	 * Mask for drawable state "focused".
	 */
	public static final int ITEM_STATE_FOCUSED_MASK = 4;


	/**
	 * Create a new overlay item.
	 * 
	 * @param geoPoint
	 *            representing the position for the item
	 * @param aTitle
	 *            the title for this item
	 * @param aSnippet
	 *            the text for this item
	 */
	public OverlayItem(GeoPoint geoPoint, String aTitle, String aSnippet) {
		this.mPoint = geoPoint;
		this.mTitle = aTitle;
		this.mSnippet = aSnippet;
	}

	/**
	 * Drawable to be used as marker for this overlay item.
	 * 
	 * @param aMarker
	 */
	public void setMarker(Drawable aMarker) {
		mMarker = aMarker;
	}

	/**
	 * This method gives the caller the possibility to retrieve the current marker of this 
	 * overlay with the requested drawable state (pressed, selected, ...). Use
	 * a bitset of OverlayItem.ITEM_STATE_PRESSED_MASK, ITEM_STATE_SELECTED_MASK, 
	 * ITEM_STATE_FOCUSED_MASK to specify the condition.
	 * Currently the following combinations are predefined:
	 * <ul>
	 * <li> 0: setState(empty_set)
	 * <li> 1: setState(pressed)
	 * <li> 2: setState(selected)
	 * <li> 3: setState(selected, pressed)
	 * <li> 4: setState(focused)
	 * <li> 5: setState(focused, pressed)
	 * <li> 6: setState(focused, selected)
	 * <li> 7: setState(focused, selected, pressed)
	 * </ul>
	 * @param aState the bitset
	 * @excludeFromDocs
	 */
	public Drawable getMarker(int aState) {
		if (null == mMarker) {
			return null;
		} 
		// This mutates the one shared marker drawable, so the last requested state applies to
		// every place it is drawn.
		setState(mMarker, aState);
		return mMarker;
	}

	/**
	 * Sets the drawable state of the provided drawable.
	 * 
	 * @param aMarker
	 * @param aState
	 *            as specified with ITEM_STATE_*_MASK constants.
	 * @excludeFromDocs
	 */
	public static void setState(Drawable aMarker, int aState) {
		// A negative attribute id tells the drawable that state is absent. State 5 gives {focused,
		// -selected, pressed}.
		int[] states = new int[3];
		states[0] = ((aState & ITEM_STATE_FOCUSED_MASK) != 0) 	? 
				android.R.attr.state_focused 					: - android.R.attr.state_focused;
		states[1] = ((aState & ITEM_STATE_SELECTED_MASK) != 0) 	? 
				android.R.attr.state_selected 					: - android.R.attr.state_selected;
		states[2] = ((aState & ITEM_STATE_PRESSED_MASK) != 0) 	? 
				android.R.attr.state_pressed 					: - android.R.attr.state_pressed;
		aMarker.setState(states);
	}

	/**
	 * @return the title for this item
	 * @excludeFromDocs
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * @return the snippet for this item provided in the constructor
	 * @excludeFromDocs
	 */
	public String getSnippet() {
		return mSnippet;
	}

	/**
	 * @return the location coordinates of this item
	 * @excludeFromDocs
	 */
	public GeoPoint getPoint() {
		return mPoint;
	}

	/**
	 * @return the routable address (lat,long) of this item
	 * @excludeFromDocs
	 */
	public String routableAddress() {
		// Latitude and longitude joined by a comma, in whatever units GeoPoint returns; fails if
		// the point is null.
		return mPoint.getLatitude() + "," + mPoint.getLongitude();
	}

}
