/*
 * Represents one map tile at a row, column and zoom, and manages the lifetime of its cached
 * bitmap. fetch looks the bitmap up in BitmapMemoryStore and, on a miss or an expired entry, asks
 * TileManager to fetch it. TileManager later calls back onTileAvailable or onCancel. The current
 * BitmapEntry is swapped only under the tile's monitor, and each replaced entry is released once.
 * Updates go to a single TileUpdatedListener, and after release late bitmaps are recycled.
 */
package com.amazon.geo.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import java.util.concurrent.atomic.AtomicInteger;

class Tile implements ITile, TileManager.TileListener {

    private static final String TAG = "Map-Tile";

    private static final boolean DEBUG = false;

    /**
     * Number of extra fetches after a failed bitmap load; with 1, a tile is tried twice per fetch
     * call before the failure is only counted.
     */
    private static final int DEFAULT_MAX_FETCH_RETRY_COUNT = 1;
    private int mFetchRetryCount = 0;
    private int mMaxFetchRetryCount = DEFAULT_MAX_FETCH_RETRY_COUNT;

    final private int mRow;
    final private int mColumn;
    final private int mZoom;
    final private TileType mType;
    final private String mSourceUrl;
    final private String mLanguage;
    /**
     * Cache key used by BitmapMemoryStore and TileManager's listener map; tiles with the same file
     * name share one download.
     */
    final private String mFileName;
    final private Point mPosition;

    private BitmapEntry mBitmapEntry;

    final private String mId;

    /**
     * Set by release and never cleared, so a bitmap delivered afterwards is recycled instead of
     * stored.
     */
    private boolean mReleaseRequested;

    private volatile TileUpdatedListener mListener;

    private static final AtomicInteger mIdGenerator = new AtomicInteger(0);

    Tile(int row, int column, int zoom, TileType type, Point position) {
        
    	// Rows and columns must lie in 0 to 2^(zoom-1) - 1; at zoom 3, 1 << 2 is 4, so indices 0
    	// to 3 pass and 4 throws.
    	if (zoom > MapConstants.MAXIMUM_ZOOM || zoom < MapConstants.MINIMUM_ZOOM || row < 0 || row >= 1 << (zoom - 1) ||
    			column < 0 || column >= 1 << (zoom - 1)) {
    		
    		// All callers are internal, so invalid arguments should never
    		// happen; count them so the telemetry dashboards pick it up.
    		MetricsHelper.incrementGlobalAndPerAppCounters("logWTF.Tile.Tile.InvalidArgsForTile");
    		throw new IllegalArgumentException();
    	}
    	
        mRow = row;
        mColumn = column;
        mZoom = zoom;
        mType = type;
        // URL, language and file name are computed once from the shared locator, so a later
        // language change on the locator does not alter this tile's cache key.
        mSourceUrl = TileManager.getLocator().getTileSourceUrl(mRow, mColumn, mZoom, mType);
        mLanguage = TileManager.getLocator().getLanguage();
        mFileName = TileManager.getLocator().getTileDestinationFilename(mRow, mColumn, mZoom, mType,
                mLanguage);
        mPosition = position;

        // Ids come from a static atomic counter, so each tile built gets the next number for
        // toString even when tiles are built on several threads.
        mId = "TILEID(" + mIdGenerator.incrementAndGet() + ")";
    }

    String getSourceUrl()
    {
    	return mSourceUrl;
    }
    
    String getFileName()
    {
    	return mFileName;
    }
    
    @Override
    public int getRow() {
        return mRow;
    }

    @Override
    public int getColumn() {
        return mColumn;
    }

    @Override
    public int getZoom() {
        return mZoom;
    }

    @Override
    public TileType getTileType() {
        return mType;
    }

    @Override
    public Point getPosition() {
        return mPosition;
    }

    @Override
    public String getLanguage() {
        return mLanguage;
    }
    
    synchronized int getCurrentFetchRetryCount()
    {
    	return mFetchRetryCount;
    }

    synchronized int getMaxFetchRetryCount()
    {
    	return mMaxFetchRetryCount;
    }
    
    synchronized void setMaxFetchRetryCount(int retryCount)
    {
    	mMaxFetchRetryCount = retryCount;
    }
    
    @Override
    public String toString() {
        return new StringBuilder().append(" file:").append(getFileName()).append(" id: ").append(
                mId).toString();
    }

    @Override
    public boolean draw(Canvas canvas) {
        // Returns true only when a bitmap that was not recycled was drawn with mPosition as its
        // top-left corner; a tile without an entry draws nothing.
        boolean tileDrawn = false;
        BitmapEntry bitmapEntry;
        // The entry is retained under the lock, while this tile still holds it, so a release on
        // another thread cannot free it first; drawing happens outside the lock, before release.
        synchronized (this) {
            bitmapEntry = mBitmapEntry;
            if (bitmapEntry != null) {
                bitmapEntry.retain();
            }
        }
        if (bitmapEntry != null) {
            Bitmap bitmap = bitmapEntry.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                canvas.drawBitmap(bitmap, mPosition.x, mPosition.y, null);
                bitmapEntry.release();
                tileDrawn = true;
            } else {
                bitmapEntry.release();
            }
        }
        return tileDrawn;
    }

    private void notifyListenerUpdated() {
        // The volatile field is read once into a local, so a concurrent release that nulls it
        // cannot slip in between the check and the call.
        TileUpdatedListener listener = mListener;
        if (listener != null) {
            listener.onTileUpdated();
        }
    }

    private void notifyListenerCancelled() {
        TileUpdatedListener listener = mListener;
        if (listener != null) {
            listener.onTileCancelled();
        }
    }

    @Override
    public void fetch() {
        boolean fetchTile = false;
        boolean tileStale = false;
        boolean inMemoryCache = false;
        BitmapEntry oldBitmapEntry;
        synchronized (this) {
        	mFetchRetryCount = 0;
            oldBitmapEntry = mBitmapEntry;
            // The store returns an entry already retained for this tile; the prior entry is
            // released after the lock even if the store hands back the same one, so counts stay
            // balanced.
            mBitmapEntry = BitmapMemoryStore.getInstance().getAndRetain(mFileName);
            if (mBitmapEntry != null) {
                // An expired entry is still kept and shown, and a refetch is requested with forceNetwork
                // set to true.
                if (mBitmapEntry.getExpiryDate() < System.currentTimeMillis()) {
                    fetchTile = true;
                    tileStale = true;
                }
                MetricsHelper.incrementGlobalAndPerAppCounters("memory-cache-hit");
                inMemoryCache = true;
            } else {
                fetchTile = true;
                MetricsHelper.incrementGlobalAndPerAppCounters("memory-cache-miss");
            }
        }
        if (oldBitmapEntry != null) {
            oldBitmapEntry.release();
        }
        // Outcomes: a fresh hit only notifies; an expired hit notifies with the old bitmap and
        // refetches with forceNetwork true; a miss fetches with forceNetwork false and notifies
        // later.
        if (fetchTile) {
            // onTileAvailable will be called later when the tile is ready,
            // and notifyListenerUpdated will be called then.
            TileManager.getInstance().fetchTile(this, tileStale);
        }
        if (inMemoryCache) {
            // Notifies only for the entry found in BitmapMemoryStore;
            // onTileAvailable notifies when it gets the bitmap later.
            notifyListenerUpdated();
        }
    }

    @Override
    public boolean cancelFetch() {
        return TileManager.getInstance().cancelFetch(this);
    }

    @Override
    public synchronized void release() {
        mReleaseRequested = true;
        if (mBitmapEntry != null) {
            mBitmapEntry.release();
            mBitmapEntry = null;
        }
        // Dropping the listener means no update or cancel reaches it after release.
        mListener = null;
    }

    @Override
    public void setListener(TileUpdatedListener listener) {
        mListener = listener;
    }

    @Override
    public synchronized boolean isBitmapAvailable() {
        return mBitmapEntry != null;
    }

    @Override
    public void onTileAvailable(Bitmap bitmap, long expiryDate) {
        boolean notifyListener = false;
        boolean fetchTile = false;
        BitmapEntry oldBitmapEntry = null;
        
        // A null bitmap means the load failed, so the stored tile data for this file is deleted
        // before deciding whether to retry.
        if (bitmap == null)
        {
        	TileManager.getInstance().purgeTile(mFileName);
        }

        synchronized (this) {
        	// With the default max of 1, the first failure sets the count to 1 and refetches; a
        	// second failure only bumps the error counter.
        	if (bitmap == null)
        	{
        		// Failed to load bitmap of tile
        		if (mFetchRetryCount < mMaxFetchRetryCount)
        		{
        			// Try again to fetch the tile
        			mFetchRetryCount++;
        			fetchTile=true;
        		}
        		else
        		{
        			MetricsHelper.incrementGlobalAndPerAppCounters("logE.Tile.onTileAvailable.FailedToLoadBitmap");
        		}
        	}
        	else if (mReleaseRequested) {
            // the tile has been released meanwhile, we don't need to do
            // anything with the bitmap, just recycle it.
	            bitmap.recycle();
	        } else {
	            // An expired entry shown while the tile was refetched is released below.
	            oldBitmapEntry = mBitmapEntry;
	            // Stores the new bitmap under the file name and takes a retained entry for this
	            // tile; the listener is notified after the lock is left.
	            mBitmapEntry = BitmapMemoryStore.getInstance().updateAndRetain(mFileName,
	                    bitmap, expiryDate);
	            notifyListener = true;
	        }
        }
        if (oldBitmapEntry != null) {
            oldBitmapEntry.release();
        }
        if (fetchTile)
        {
        	 TileManager.getInstance().fetchTile(this, false);
        }
        if (notifyListener) {
            notifyListenerUpdated();
        }
    }

    @Override
    public void onCancel() {
        notifyListenerCancelled();
    }

    @Override
    public boolean equals(Object o) {
        // Equality covers row, column, zoom and type only; position and language are ignored.
        return (o instanceof Tile) && mColumn == ((Tile) o).mColumn && mRow == ((Tile) o).mRow
                && mZoom == ((Tile) o).mZoom && mType == ((Tile) o).mType;
    }

    interface TileUpdatedListener {
        void onTileCancelled();

        void onTileUpdated();
    }

}
