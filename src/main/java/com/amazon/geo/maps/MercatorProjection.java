package com.amazon.geo.maps;

import android.graphics.Matrix;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Class implements methods that handle conversion of latitude and longitude coordinates to
 * screen pixels and vice versa. It also keeps the list of tiles that need to be painted on
 * the screen.
 */
class MercatorProjection implements Projection
{
    // =========================================================================
    // Constants
    // =========================================================================
    /**
     * Tile width/height shift for calculating number of pixels.
     */
    public static final int TILE_SHIFT = 8;
    private static final String TAG = "Map-MercatorProjection";
    private static final boolean DEBUG = false;
    // Mercator constants, approximates Earth's equator circumference in meters.
    private static final int EQUATOR_CIRCUMFERENCE_METERS = 40075017;

    // =========================================================================
    // Instance members
    // =========================================================================
    private final ArrayList<ITile> mOldInScopeTiles = new ArrayList<ITile>();

    private final ArrayList<ITile> mNewInScopeTiles = new ArrayList<ITile>();

    /**
     * Currently displayed zoom level.
     */
    private int mZoom;

    /**
     * Width of the viewport in pixels.
     */
    private int mWidth;

    /**
     * Height of the viewport in pixels.
     */
    private int mHeight;

    /**
     * Currently selected map type.
     */
    private TileType mMapType;

    // World pixel coordinates of the top-left viewport corner.
    private double mTopLeftInWorldPixelsX;

    private double mTopLeftInWorldPixelsY;

    // The working Matrix is used to optimize transform of pixels points by doing manipulations
    // on the rect. It is not meant to alter or translate the Canvas being painted on but rather
    // to facilitate the painting in other places outside of the canvas. In particular, when attempting
    // to paint tiles that are all buffered locally but yet not managed by TileManager, one can
    // configure the working transform to leverage the built-in tile caching.
    private Matrix mWorkingMatrix;

    private Matrix mInverseWorkingMatrix;

    /**
     * Point defining the center of the map
     */
    private GeoPoint mCenterPoint;

    /**
     * The viewport starts centered on the locale's default position. The zoom is stored as given,
     * without the 1..21 range check that setZoom applies.
     */
    public MercatorProjection(int zoom, int width, int height, TileType mapType)
    {
        mZoom = zoom;
        mWidth = width;
        mHeight = height;
        mMapType = mapType;
        setCenter(new GeoPoint(LocaleDefaults.getDefaultLatitudeE6(),
                LocaleDefaults.getDefaultLongitudeE6()));
    }

    /**
     * The result is relative to the viewport's top-left corner. The horizontal offset is folded to
     * the nearer copy of the world, so points just across the date line appear beside the viewport
     * rather than one world width away. The result is written into out when out is not null.
     */
    @Override
    public Point toPixels(GeoPoint in, Point out)
    {
        Point point = latLongToWorldPixels(in, out);
        double pixelsPointX = point.x;
        double pixelsPointY = point.y;

        pixelsPointX = getSmallerArcAroundWorld(pixelsPointX - mTopLeftInWorldPixelsX);
        pixelsPointY = pixelsPointY - mTopLeftInWorldPixelsY;

        // See comment on mWorkingMatrix about the usage of Matrices to manipulate points
        if (mWorkingMatrix != null) {
            float[] worldPoint = { (float) pixelsPointX, (float) pixelsPointY };
            mWorkingMatrix.mapPoints(worldPoint);
            pixelsPointX = worldPoint[0];
            pixelsPointY = worldPoint[1];
        }

        point.set((int) Math.round(pixelsPointX), (int) Math.round(pixelsPointY));

        return point;
    }

    /**
     * Inverse of toPixels: screen pixels are mapped back through the inverse matrix, then offset
     * by the top-left corner.
     */
    @Override
    public GeoPoint fromPixels(int x, int y)
    {
        double pixelsPointX = x;
        double pixelsPointY = y;

        // See comment on mWorkingMatrix about the usage of Matrices to manipulate points
        if (mInverseWorkingMatrix != null) {
            float[] worldPoint = { x, y };
            mInverseWorkingMatrix.mapPoints(worldPoint);

            pixelsPointX = worldPoint[0];
            pixelsPointY = worldPoint[1];
        }

        // Adding one map width before % keeps x non-negative, because Java's % keeps the sign of
        // the dividend. This holds while the viewport offset stays above minus one map width.
        pixelsPointX = (mapSizeInPixels() + mTopLeftInWorldPixelsX + pixelsPointX) % mapSizeInPixels();
        // Y is not wrapped. Values outside 0..mapSize are clipped in worldPixelsToLatLong to the
        // Mercator limit of about ±85.05 degrees.
        pixelsPointY = mTopLeftInWorldPixelsY + pixelsPointY;

        return worldPixelsToLatLong(pixelsPointX, pixelsPointY);
    }

    /**
     * Returns 0 for zero or negative distances.
     */
    @Override
    public float metersToEquatorPixels(float meters)
    {
        if (meters <= 0) {
            return 0;
        }

        float scale = 1;
        if (mWorkingMatrix != null) {
            float[] scalingValues = new float[9];
            mWorkingMatrix.getValues(scalingValues);
            // Only the x scale entry is read, so any rotation or skew in the matrix is not
            // reflected.
            scale = scalingValues[Matrix.MSCALE_X];
        }

        // At zoom 21 the world is 268435456 pixels wide, so 1000 m is about 6698 pixels. At zoom 1
        // (256 pixels) it is about 0.0064.
        return (meters / EQUATOR_CIRCUMFERENCE_METERS * mapSizeInPixels() * scale);
    }

    void clearMatrix()
    {
        this.mWorkingMatrix = null;
        this.mInverseWorkingMatrix = null;
    }

    void setMatrix(Matrix matrix)
    {
        // If the matrix cannot be inverted, the inverse is dropped. fromPixels then uses screen
        // coordinates unmapped, while toPixels still applies the matrix.
        this.mWorkingMatrix = matrix;
        this.mInverseWorkingMatrix = new Matrix();
        if (!mWorkingMatrix.invert(mInverseWorkingMatrix)) {
            this.mInverseWorkingMatrix = null;
        }
    }

    void setZoomAndCenter(int zoomLevel, GeoPoint center)
    {
        // The center is taken even when the zoom level is rejected. A zoom outside 1..21 leaves
        // the current zoom unchanged instead of clamping it as setZoom does.
        mCenterPoint = center;
        // Only accept valid zoom level.
        if (zoomLevel >= MapConstants.MINIMUM_ZOOM &&
                zoomLevel <= MapConstants.MAXIMUM_ZOOM)
        {
            // No check for change, to ensure top-lef coordinate get updated.
            mZoom = zoomLevel;
        }
        updateTopLeft();
    }

    void setCenter(GeoPoint center)
    {
        mCenterPoint = center;
        updateTopLeft();
    }

    GeoPoint getCenter()
    {
        return mCenterPoint;
    }

    /**
     * Pans by a screen delta without going through updateTopLeft, so the top-left corner may hold
     * fractional pixels afterwards. X wraps around the world. Y is clipped so the center stays
     * within the world's vertical extent 0..mapSize. The center is then derived from the corner,
     * the reverse of updateTopLeft.
     */
    void updateCenter(float screenDeltaX, float screenDeltaY)
    {
        // Keep the same zoom level, but compute new center.

        // Note that a user drags the map to the right when the top-left x point is negative
        // (i.e. off the screen to the right) and drags the map to the left when the top-left
        // x point is positive.
        mTopLeftInWorldPixelsX =
                (mTopLeftInWorldPixelsX + screenDeltaX + mapSizeInPixels()) % mapSizeInPixels();

        // Allow mTopLeftInWorldPixelsY to move from -mHeight / 2 to account for center point
        mTopLeftInWorldPixelsY = clip(mTopLeftInWorldPixelsY + screenDeltaY,
                -(mHeight / 2),
                mapSizeInPixels() - mHeight / 2);

        // Compute center based on top-left coordinates.
        double centerInWorldPixelsX = (mTopLeftInWorldPixelsX + mWidth / 2) % mapSizeInPixels();
        double centerInWorldPixelsY = mTopLeftInWorldPixelsY + mHeight / 2;

        mCenterPoint = worldPixelsToLatLong(centerInWorldPixelsX, centerInWorldPixelsY);
    }

    int getZoom()
    {
        return mZoom;
    }

    /**
     * Clamps to 1..21 rather than rejecting. It returns true and counts a zoom metric only when
     * the level actually changes, so zoomIn at 21 or zoomOut at 1 return false.
     */
    boolean setZoom(int zoomLevel)
    {
        boolean zoomChanged = false;

        // Ensure zoom level is in the correct range.
        if(zoomLevel < MapConstants.MINIMUM_ZOOM)
        {
            zoomLevel = MapConstants.MINIMUM_ZOOM;
        }
        else if (zoomLevel > MapConstants.MAXIMUM_ZOOM)
        {
            zoomLevel = MapConstants.MAXIMUM_ZOOM;
        }

        if (mZoom != zoomLevel) {
            mZoom = zoomLevel;
            updateTopLeft();
            zoomChanged = true;
            MetricsHelper.incrementGlobalAndPerAppCounters(getZoomMetric());
        }

        return zoomChanged;
    }

    boolean zoomIn()
    {
        return setZoom(mZoom + 1);
    }

    boolean zoomOut()
    {
        return setZoom(mZoom - 1);
    }

    void updateTileset(TileSet currentInScopeTiles)
    {
        // we need to move the currentInScopeTiles to temporary array list to reuse them
        List<ITile> tempTileList = new LinkedList<ITile>();
        // Current tiles are copied into a scratch list, and reused tiles are removed from it as
        // they are matched. Whatever is left unmatched is passed to update as the third argument.
        currentInScopeTiles.copyTilesTo(tempTileList);

        final String currentLanguage = TileManager.getLocator().getLanguage();
        boolean tilesReusable = true;
        // The first tile decides reuse for the whole set: if its zoom, map type or language
        // differs, every tile is rebuilt. An empty set leaves reuse on, which then matches
        // nothing.
        if (!tempTileList.isEmpty()) {
            ITile sample = tempTileList.get(0);
            if (sample != null) { // check if we can reuse the tile
                tilesReusable = sample.getZoom() == mZoom &&
                        sample.getTileType() == mMapType &&
                        sample.getLanguage() == currentLanguage;
            }
        }

        mOldInScopeTiles.clear();
        mNewInScopeTiles.clear();

        // A zero-sized viewport yields no tiles at all, so every current tile ends up in the
        // leftover list.
        if (mWidth != 0 && mHeight != 0) {

            int firstTileColumnWorld = worldPixelsToTile(mTopLeftInWorldPixelsX);
            int firstTileRowWorld = worldPixelsToTile(mTopLeftInWorldPixelsY);
            int lastTileColumnWorld = worldPixelsToTile(mTopLeftInWorldPixelsX + mWidth - 1);
            // The top-left Y can lie up to half a screen above the world's bottom edge, so the
            // viewport can extend below it. The last row is clipped to the final world pixel row.
            int lastTileRowWorld = worldPixelsToTile(Math.min(mTopLeftInWorldPixelsY + mHeight - 1,
                    mapSizeInPixels() - 1));
            int mapSizeInTiles = mapSizeInTiles();

            // The following logic accounts for wrapping around the world.
            // The eastern grid edge is said to be mapSizeInTiles large but in reality we need to wrap around at it.
            // If the left side of the screen is positioned on a longitude greater than the eastern edge of the grid
            // (i.e. lastTileColumnWorld < firstTileColumnWorld) we offset the right side of the screen by mapSizeInTiles.
            // Later on in the code the column number is computed modulo mapSizeInTiles so we end up having a
            // value mapSizeInTiles higher than the true value of lastTileColumnWorld. This achieves the desired affect
            // of wrapping us around the world.
            int lastTileColumnViewport = lastTileColumnWorld;
            if (firstTileColumnWorld > lastTileColumnWorld) {
                lastTileColumnViewport += mapSizeInTiles;
            }

            // Top-left Y can be as low as -mHeight/2, and worldPixelsToTile truncates toward zero
            // (-100 gives 0, -300 gives -1). Rows above 0 are skipped.
            int startYInWorld = Math.max(firstTileRowWorld, 0);
            int tileX;
            int tileY = startYInWorld;
            // Screen y of the first row's top edge. It is positive when the viewport starts above
            // the world.
            int positionY = (int) Math.round(tileColumnOrRowToWorldPixels(tileY) - mTopLeftInWorldPixelsY);

            // Note that Y axis advances top-down on the screen (while X axis advances left-to-right)
            while (tileY <= lastTileRowWorld) {
                // Tiles are laid out in steps of 256 from the rounded first position, matching the
                // 1 << TILE_SHIFT tile size.
                int positionX = (int) Math.round(tileColumnOrRowToWorldPixels(tileX = firstTileColumnWorld) - mTopLeftInWorldPixelsX);
                while (tileX <= lastTileColumnViewport) {
                    ITile tile = null;
                    if (tilesReusable) {
                        tile = findAndRemoveTile(tileY, tileX % mapSizeInTiles, tempTileList);
                    }

                    // Reuse old bitmap if present already
                    if (tile != null) {
                        Point tempPosition = tile.getPosition();
                        tempPosition.x = positionX;
                        tempPosition.y = positionY;
                        mOldInScopeTiles.add(tile);
                    } else {
                        // Columns past the world's east edge wrap back. With 4 tiles across (zoom
                        // 3), column 4 becomes 0. At zoom 1 every column is 0.
                        int columnInBounds = tileX % mapSizeInTiles;
                        tile = new Tile(tileY, columnInBounds, mZoom, mMapType,
                                new Point(positionX, positionY));
                        mNewInScopeTiles.add(tile);
                    }
                    tileX++;
                    positionX += MapConstants.TILE_SIZE;
                }
                tileY++;
                positionY += MapConstants.TILE_SIZE;
            }

        }

        currentInScopeTiles.update(mOldInScopeTiles, mNewInScopeTiles, tempTileList);
    }

    void setMapType(TileType mapType)
    {
        mMapType = mapType;
    }

    TileType getMapType()
    {
        return mMapType;
    }

    /**
     * Recomputes the top-left corner so the same center stays in the middle of the new size.
     */
    void setWidthAndHeight(int width, int height)
    {
        mWidth = width;
        mHeight = height;
        updateTopLeft();
    }

    /***
     * Translates world pixel value to tile coordinates.
     *
     * @param world Coordinate in pixels.
     * @return column or row number depending on the passed value.
     */
    static int worldPixelsToTile(double world)
    {
        // Rounds first, then integer division truncates toward zero: 511.6 becomes 512, giving
        // column 2, and -100 gives 0.
        return (int) Math.round(world) / MapConstants.TILE_SIZE;
    }

    /**
     * Shifts the horizontal offset by one world width when going the other way round is shorter.
     * With a 512-pixel world and a 300-pixel viewport, offsets above 406 drop by 512 (450 becomes
     * -62), and offsets below -106 rise by 512.
     */
    double getSmallerArcAroundWorld(double pixelsPointX)
    {
        long mapSizeInPixels = mapSizeInPixels();
        if (pixelsPointX > (mWidth + mapSizeInPixels) / 2.0) {
            pixelsPointX = pixelsPointX - mapSizeInPixels;
        } else if (pixelsPointX < (mWidth - mapSizeInPixels) / 2.0) {
            pixelsPointX = pixelsPointX + mapSizeInPixels;
        }
        return pixelsPointX;
    }

    // == Render time metrics ===================================================

    private String getZoomMetric()
    {
        // For example, "zoom-5" at zoom level 5.
        return MetricsHelper.METRIC_ZOOM_PREFIX + mZoom;
    }

    // =========================================================================
    // Private methods
    // =========================================================================

    private ITile findAndRemoveTile(int row, int column, List<ITile> tiles)
    {
        // Removes only the first match, so each old tile is reused at most once.
        Iterator<ITile> iter = tiles.iterator();
        while (iter.hasNext()) {
            ITile tile = iter.next();
            if (tile.getColumn() == column && tile.getRow() == row) {
                iter.remove();
                return tile;
            }
        }
        return null;
    }

    /**
     * Computes top-left coordinates in world pixels relative to which
     * tiles are positioned. Top-left always snaps to screen pixel (0,0).
     * In other words it moves by screen pixels == world pixels.
     */
    private void updateTopLeft()
    {
        // Does nothing until a center is set; the constructor always sets one.
        if (mCenterPoint != null) {
            Point centerPixels = latLongToWorldPixels(mCenterPoint, null);
            // Rounded to whole pixels so tiles land on screen pixels. The int cast of the map size
            // holds up to zoom 21 (268435456 pixels).
            int topLeftPixelsX = positiveMod(centerPixels.x - mWidth / 2, (int) mapSizeInPixels());
            // Note that mTopLeftInWorldPixelsY is mathematically in the range:
            // -mHeight / 2 <= mTopLeftInWorldPixelsY <= mapSizeInPixels() - mHeight / 2
            // and thus the following calculation ensures that it can never get an invalid
            // value when the device is rotated to landscape orientation and the map is in
            // the zoomed out state.
            int topLeftPixelsY = (int)Math.round(clip(centerPixels.y - mHeight / 2,
                    -(mHeight / 2),
                    (int) mapSizeInPixels() - mHeight / 2));

            mTopLeftInWorldPixelsX = topLeftPixelsX;
            mTopLeftInWorldPixelsY = topLeftPixelsY;
        }
    }

    private Point latLongToWorldPixels(GeoPoint latLong, Point reuse)
    {
        // Web Mercator maps longitude to x in 0..1 and latitude to y in 0..1, with 0 at the top;
        // latitude 0 gives y 0.5. At ±90 degrees the log is infinite, and the clip below pins y to
        // 0 or mapSize.
        double x = (latLong.getLongitude() + 180.0) / 360.0;
        double sinLatitude = Math.sin(latLong.getLatitude() * Math.PI / 180.0);
        double y = 0.5 - Math.log((1.0 + sinLatitude) / (1.0 - sinLatitude)) / (4 * Math.PI);

        Point point = reuse != null ? reuse : new Point();
        long mapSize = mapSizeInPixels();
        // X scales by mapSize - 1 and Y by mapSize, and worldPixelsToLatLong uses the same
        // factors. At zoom 1, longitude 0 gives 127.5, rounded to 128, and latitude 0 gives y 128.
        point.x = (int) Math.round(clip(x * (mapSize - 1), 0, mapSize - 1));
        point.y = (int) Math.round(clip(y * mapSize, 0, mapSize));
        return point;
    }

    private GeoPoint worldPixelsToLatLong(double pixelsPointX, double pixelsPointY)
    {
        double mapSize = mapSizeInPixels();

        double x = clip(pixelsPointX, 0, mapSize - 1) / (mapSize - 1) - 0.5;
        double y = 0.5 - clip(pixelsPointY, 0, mapSize) / mapSize;

        // Inverse Mercator: y = 0.5 (top edge) gives about 85.05 degrees, and y = 0 gives 0.
        double latitude = 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
        double longitude = 360 * x;

        if (longitude == -180.0)
        {
            longitude = -540;
        }

        return new GeoPoint(latitude, longitude);
    }

    /**
     *
     * @param n Value to clip between min and max value.
     * @param min Minimum allowed value.
     * @param max Maximum allowed value.
     * @return Clipped value.
     *
     */
    private double clip(double n, double min, double max)
    {
        // The max is applied last, so min wins if min exceeds max.
        return Math.max(Math.min(n, max), min);
    }

    /***
     *
     * @return Total number of pixels for currently selected zoom level.
     */
    private long mapSizeInPixels() {
        // 256 pixels per tile times 2^(zoom-1) tiles, computed as long. Zoom 1 gives 256 and zoom
        // 21 gives 268435456.
        return  256L << (mZoom - 1);
    }

    /***
     *
     * @return Total number of tiles for currently selected zoom level.
     */
    private int mapSizeInTiles() {
        // Zoom 1 is one tile across and zoom 21 is 1048576.
        return 1 << (mZoom- 1);
    }

    private static int tileColumnOrRowToWorldPixels(int tileColumnOrRow)
    {
        return tileColumnOrRow << TILE_SHIFT;
    }

    /**
     * In Java, the % operator is an integer *remainder* operation, NOT modulo operation.
     * The first operand in the result retains the sign of the original operand. For example, -5 % 3 = -2.
     * When the first operand is negative, the result is negative. Hence you can't use % like a modulo operator.
     *
     * This method correctly handles the case where you need to force the result into a positive range
     * to represent an accurate modulo operation.
     */
    private int positiveMod(int intDividend, final int modulus){
        
        // Assumes a positive modulus. For example, -5 mod 3 gives 1.
        int result;
        result = intDividend % modulus;
        if(result < 0){ 
            result = result + modulus;
        }
        return result;
    }
}
