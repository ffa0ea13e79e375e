/*
 * Routes tile fetches to a tile store and shares one download among all tiles that need the same
 * file. The store is given this manager as its listener, and pending downloads are tracked in
 * mTileListenerMap by file name. The downloader reports back through onDownload or onCancel, which
 * remove that file's listener set and notify every tile in it. Successful downloads and store
 * reads are decoded by BitmapReadTask on a two-thread pool. The store, downloader and file helpers
 * are created lazily, and init must set the context before they are built.
 */
package com.amazon.geo.maps;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class TileManager implements ITileManager, FileDownloadListener, ITileStore.TileStoreListener {

    private static final boolean DEBUG = false;

    private static final String TAG = "Map-TileManager";

    /**
     * Volatile static so a manager installed by setTileManager is seen by later getInstance calls
     * on any thread.
     */
    private static volatile ITileManager mTileManagerSingleton = new TileManager();

    private final static int MAX_THREADS = 2;

    /**
     * Maps a file name to the tiles waiting on its download; an entry is added when a download
     * starts and removed when it finishes or is cancelled.
     */
    private final Map<String, Set<TileListener>> mTileListenerMap =
            Collections.synchronizedMap(new HashMap<String, Set<TileListener>>());

    private final ExecutorService mTileReaderService = Executors
            .newFixedThreadPool(MAX_THREADS);

    private FileDownloader mFileDownloader;

    private volatile MapControlContext mContext;

    private FileUtils mFileUtils;

    private final static TileLocator mLocator = new NokiaTileLocator();

    private ITileStore mTileStore;

    interface TileListener {
        void onTileAvailable(Bitmap bitmap, long expiryDate);

        void onCancel();
    }

    TileManager() {
    }

    static TileLocator getLocator() {
        return mLocator;
    }

    @Override
    public void init(MapControlContext context) {
        mContext = context;
        getTileStore().init();
    }

    @Override
    public void close() {
        ITileStore tileStore = getTileStore();
        if (tileStore != null) {
            tileStore.close();
        }
    }

    static ITileManager getInstance() {
        return mTileManagerSingleton;
    }

    static void setTileManager(ITileManager tileManager) {
        mTileManagerSingleton = tileManager;
    }

    @Override
    public void fetchTile(Tile tile, boolean forceNetwork) {
        getTileStore().fetchTile(tile, forceNetwork);
    }

    @Override
    public boolean cancelFetch(Tile tile) {
        // Returns true only while a download for the tile's file is pending; the cancel targets
        // the file name, so it affects every tile waiting on that file.
        if (mTileListenerMap.containsKey(tile.getFileName())) {
            // downloading, so attempt to interrupt it
            getFileDownloader().cancelDownload(tile.getFileName());
            return true;
        }
        return false;
    }

    @Override
    public void purgeTile(String fileName) {
        getTileStore().deleteTileData(fileName);
    }

    @Override
    public synchronized void setTileStore(ITileStore tileStore) {
    	mTileStore = tileStore;
    }

    @Override
    public void onDownload(String filename, boolean success) {
        if (filename == null) {
            MetricsHelper.incrementGlobalAndPerAppCounters("logE.TileManager.onDownload.noFilename");
        } else {
            getTileStore().updateDownloadStatus(filename, false, success);
            // Removing the set before notifying means a later request for this file starts a new
            // download instead of joining this one.
            Set<TileListener> listenerSet = mTileListenerMap.remove(filename);
            if (listenerSet != null) {
                if (success == true) {
                	// schedule storage to bitmap memory store cache:
                    mTileReaderService.submit(new BitmapReadTask(filename, listenerSet,
                            getFileUtils(), mContext));
                } else {
                    // downloading failed, notify all listeners to keep them informed:
                    for (TileListener listener : listenerSet) {
                        // A null bitmap with expiry 0 signals failure; Tile then purges the file
                        // and may retry.
                        listener.onTileAvailable(null, 0);
                    }
                }
            } else {
                MetricsHelper.incrementGlobalAndPerAppCounters("logWTF.TileManager.onDownload.nullTileBitmapListeners");
            }
        }
    }

    @Override
    public void onCancel(String filename) {
        if (filename == null) {
            MetricsHelper.incrementGlobalAndPerAppCounters("logE.TileManager.onCancel.noFilename");
        } else {
            getTileStore().updateDownloadStatus(filename, false, false);
            Set<TileListener> listenerSet = mTileListenerMap.remove(filename);
            if (listenerSet != null) {
                for (TileListener listener : listenerSet) {
                    listener.onCancel();
                }
            } else {
                MetricsHelper.incrementGlobalAndPerAppCounters("logWTF.TileManager.onCancel.nullListeners");
            }
        }
    }

    /**
     * Decodes the file for this one tile only; no listener map entry is made, so cancelFetch
     * returns false for it.
     */
    @Override
    public void doBitmapRead(Tile tile) {
        // schedule storage to bitmap memory store cache:
        mTileReaderService.submit(new BitmapReadTask(tile.getFileName(), tile,
                getFileUtils(), mContext));
    }

    @Override
    public void doTileDownload(Tile tile) {
        boolean startFileDownload =  false;
        // Locks the synchronized map's own monitor so get-then-put is atomic with other map calls;
        // of two tiles with the same file, only the first starts a download and both are notified.
        synchronized(mTileListenerMap)
        {
			Set<TileListener> listenerSet = mTileListenerMap.get(tile.getFileName());
			if (listenerSet == null) {
			    listenerSet = new HashSet<TileListener>();
			    mTileListenerMap.put(tile.getFileName(), listenerSet);
			    startFileDownload = true;
			}
			listenerSet.add(tile);
        }
        
        if(startFileDownload)
        {
        	// The download starts outside the lock, with this manager as the callback.
        	getFileDownloader().downloadFile(tile.getSourceUrl(), tile.getFileName(), this);
        }
    }

    private synchronized FileUtils getFileUtils() {
        if (mFileUtils == null) {
            mFileUtils = new FileUtilsImpl();
        }
        return mFileUtils;
    }

    private synchronized FileDownloader getFileDownloader() {
        if (mFileDownloader == null) {
            // Reads mContext, so init must have run first.
            mFileDownloader = new FileDownloaderImpl(mContext,
                    new KeyManagerImpl(mContext.getGeoDeviceService()), getFileUtils(), mLocator
                            , new NetworkInspectorImpl());
        }
        return mFileDownloader;
    }

    synchronized void setFileUtils(FileUtils fileUtils) {
        mFileUtils = fileUtils;
    }

    synchronized void setFileDownloader(FileDownloader fileDownloader) {
        mFileDownloader = fileDownloader;
    }

    int getTileListenerMapSize() {
        return mTileListenerMap.size();
    }

    synchronized ITileStore getTileStore() {
        if (mTileStore == null) {
            // Built with the context at first use; a setTileStore call before then supplies the
            // store instead.
            mTileStore = new DiskTileStore(this.mContext, this);
        }
        return mTileStore;
    }

}
