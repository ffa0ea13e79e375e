package com.amazon.geo.maps;

/**
 * Manages the fetching of tile contents.
 */
interface ITileManager
{
    /**
     * Fetch the contents of the tile.
     *
     * @param tile The tile to fetch.
     * @param forceNetwork Whether to download the tile even when it is stored on disk.
     */
    void fetchTile(Tile tile, boolean forceNetwork);

    /**
     * Cancel the instructions to download the tile's contents.
     */
    boolean cancelFetch(Tile tile);

    /**
     * Initialize this manager. This method must be called before any action can occur.
     *
     * @param context Context settings for the current customer.
     */
    void init(MapControlContext context);

    /**
     * Keyed by a url string, whereas fetchTile and cancelFetch take a Tile.
     */
    void purgeTile(String url);

    void close();

    /**
     * Set the TileStore that will be used for all operations to actually read/write/download
     * the data from the remote if necessary.
     *
     * @param tileStore The actual class that will perform downloads and file reads/writes.
     */
    void setTileStore(ITileStore tileStore);   
    
}
