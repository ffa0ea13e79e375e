/*
 * Subclasses override draw for their graphics and any event method they handle; every default
 * draws nothing or declines the event, and drawAt is the shared helper that places a marker and
 * its shadow.
 */
package com.amazon.geo.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Base class of everything drawn on top of a MapView. MapView draws each overlay twice a frame,
 * the shadow pass first, and hands it the events that the map receives; an overlay that handles
 * an event returns true.
 */
public abstract class Overlay
{
    /** Shadows lean to the left by this much of their height. */
    protected static final float SHADOW_X_SKEW = -0.9f;
    /** Shadows are this much of the marker's height. */
    protected static final float SHADOW_Y_SCALE = 0.5f;

    /**
     * Implemented by overlays whose items the map may snap to.
     */
    public interface Snappable
    {
        /**
         * @return true, with snapPoint set, when an item lies under the screen point (x, y)
         */
        boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView);
    }

    /**
     * Draws the drawable with its bounds placed relative to (x, y). The shadow is the drawable
     * darkened, squashed and leaning, on the same base line.
     */
    protected static void drawAt(Canvas canvas, Drawable drawable, int x, int y, boolean shadow)
    {
        // Paired with the restore at the end, so the translation, skew and scale never touch
        // whatever the canvas draws next.
        canvas.save();
        canvas.translate(x, y);
        if (shadow)
        {
            // Canvas transforms apply to points in reverse call order: scale first, then skew,
            // then the translation. A point 40 px above (x, y) ends 20 px above it and moved +18
            // px in x (x - 0.9 * -20), while points on the base line stay fixed.
            canvas.skew(SHADOW_X_SKEW, 0f);
            canvas.scale(1f, SHADOW_Y_SCALE);
            // SRC_IN keeps the drawable's alpha shape and replaces its colors with the filter
            // color.
            drawable.setColorFilter(0x7f000000, PorterDuff.Mode.SRC_IN);
        }
        drawable.draw(canvas);
        if (shadow)
        {
            // The filter stays on the drawable object until it is cleared, so without this the
            // next normal draw of the same drawable would also come out as a shadow.
            drawable.clearColorFilter();
        }
        canvas.restore();
    }

    /**
     * Draws the overlay; the default draws nothing.
     *
     * @param shadow true for the shadow pass, false for the overlay itself
     */
    public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
    }

    /**
     * Draws the overlay through {@link #draw(Canvas, MapView, boolean)}.
     *
     * @return true to ask for another frame, as an animating overlay would
     */
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when)
    {
        draw(canvas, mapView, shadow);
        // False asks for no further frame; an overlay that animates overrides this method to
        // return true while it moves.
        return false;
    }

    /** A tap on the map at p; return true when handled. */
    public boolean onTap(GeoPoint p, MapView mapView)
    {
        return false;
    }

    /** A touch event on the map; return true when handled. */
    public boolean onTouchEvent(MotionEvent event, MapView mapView)
    {
        return false;
    }

    /** A trackball event on the map; return true when handled. */
    public boolean onTrackballEvent(MotionEvent event, MapView mapView)
    {
        return false;
    }

    /** A key press on the map; return true when handled. */
    public boolean onKeyDown(int keyCode, KeyEvent event, MapView mapView)
    {
        return false;
    }

    /** A key release on the map; return true when handled. */
    public boolean onKeyUp(int keyCode, KeyEvent event, MapView mapView)
    {
        return false;
    }
}
