package com.amazon.geo.maps;

import android.graphics.Canvas;
import android.graphics.Point;

/**
 * Each tile contains a rectangle that is linked to a specific area on the map. These
 * tiles represent the most granular location information we have for the level of zoom
 * desired for the map.
 */
interface ITile {

    /**
     * @return true if there is a valid bitmap object for the tile
     */
    boolean isBitmapAvailable();

    /**
     * get the tile source type for this tile
     */
    public TileType getTileType();

    /**
     * get the assigned row number for this tile.
     */
    public int getRow();

    /**
     * get the assigned column number for this tile.
     */
    public int getColumn();

    /**
     * get the assigned zoom level for this tile.
     */
    public int getZoom();

    /**
     * @return The language of this tile.
     */
    String getLanguage();

    /**
     * Set the listener who will be informed when the tile is updated.
     *
     * @param tileListener Listener for this tile.
     */
    void setListener(Tile.TileUpdatedListener tileListener);

    /**
     * Fetch the tile contents from storage, rendering when done.
     */
    void fetch();

    /**
     * Draw the tile to the provided canvas
     * @param canvas The canvas the tile should draw to
     * @return TRUE if the tile has been drawn, FALSE if the drawing is postponed
     */
    boolean draw(Canvas canvas);

    /**
     * Called when the tile is being removed from the tile set to
     * guarantee graphics resources are released. After this call the tile can't be used
     * anymore.
     */
    void release();

    /**
     * Cancel any pending fetch activities
     */
    boolean cancelFetch();

    /**
     * Return the tile position
     */
    Point getPosition();
}
