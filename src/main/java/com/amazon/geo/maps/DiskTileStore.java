/*
 * Keeps an in-memory index of map tile files in the app's files directory. For each requested tile
 * it decides whether to read it from disk, download it, or both, by calling the TileStoreListener.
 * init starts a background thread that indexes fresh DATA_ files and deletes stale ones. The index
 * is an access-ordered LRUMap wrapped in a synchronized map. Its put, remove and eviction logic
 * keep mUsedSpace as the sum of cached file sizes, and delete least recently used tile files once
 * the byte or file-count quota is exceeded. Download progress comes back through
 * updateDownloadStatus, which re-measures the entry's file.
 */
package com.amazon.geo.maps;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

class DiskTileStore implements ITileStore {
    private static final String TAG = "Map-DiskTileStore";
    private static boolean DEBUG = false;
    /**
     * Set by init so the loading thread starts at most once; nothing resets it.
     */
    private final AtomicBoolean mInitialized = new AtomicBoolean();

    /**
     * Byte quota, 2 * 1024 * 1024 = 2097152 bytes; static and changeable through setDiskQuota, so
     * a change applies to every instance.
     */
    private static long DISK_QUOTA = 2 * 1024 * 1024;
    /**
     * Entry-count quota; exceeding either this or the byte quota triggers eviction in LRUMap.
     */
    private static int FILE_COUNT_QUOTA = 1000;

    private final ITileStore.TileStoreListener mTileStoreListener;
    private final Context mContext;
    private final FileUtils mFileUtils = new FileUtilsImpl();
    /**
     * Volatile so that a task set by overrideRunnables is seen by init; replacing it after init
     * has run has no effect.
     */
    private volatile Runnable mLoadDataFromDiskTask = new LoadDataFromDiskTask();
    private final Map<String, TileData> mData = Collections.synchronizedMap(new LRUMap());
    /**
     * Running total, in bytes, of the cached file sizes of indexed tiles; changed by
     * updateUsedSpace and LRUMap, and set to zero only by clear.
     */
    private long mUsedSpace;

    DiskTileStore(final Context context, TileStoreListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("null context");
        }
        this.mContext = context;
        this.mTileStoreListener = listener;
    }

    @Override
    public void deleteTileData(String fileName) {
        // Goes through LRUMap.remove, so the tile's file is deleted and its size leaves mUsedSpace
        // when the deletion succeeds.
        mData.remove(fileName);
    }

    @Override
    public void updateDownloadStatus(String tileFilename, boolean isDownloading, boolean isOnDisk) {
        // Locks the map and then the entry, so the entry cannot be removed from the index while
        // its flags and size change; names not in the index are ignored.
        synchronized (mData) {
            final TileData td = this.mData.get(tileFilename);
            if (td != null) {
                synchronized (td) {
                    td.setDownloading(isDownloading);
                    td.setOnDisk(isOnDisk);
                    updateUsedSpace(tileFilename, td);
                }
            }
        }
    }

    /**
     * Only on-disk tiles are measured, and just the difference from the cached size is applied:
     * cached 0 and file 4096 adds 4096, while a file shrinking from 4096 to 1024 subtracts 3072.
     */
    private void updateUsedSpace(String fileName, TileData tileData) {
        synchronized (tileData) {
            if (tileData.isOnDisk()) {
                long fileSize = getFileUtils().getFileSize(this.mContext, fileName);
                long cachedFileSize = tileData.getFileSize();
                if (fileSize != cachedFileSize) {
                    mUsedSpace += (fileSize - cachedFileSize);
                    tileData.setFileSize(fileSize);
                }
            }
        }
    }

    @Override
    public void init() {
        if (!mInitialized.getAndSet(true)) {
            // Loading runs off the calling thread, so the index may still be filling when the
            // first fetchTile calls arrive.
            new Thread( mLoadDataFromDiskTask ).start();
        }
    }

    @Override
    public void close() {
    }



    /**
     * Finds or creates the entry under the map lock, decides under the entry lock, then calls the
     * listener. Not on disk: download and mark as downloading. On disk: read, and also download
     * when forceNetwork is true. Already downloading: the download request is still passed on and
     * the flag is left as it is.
     */
    @Override
    public void fetchTile(Tile tile, boolean forceNetwork) {
        boolean tileOnDisk = false;
        boolean requestDownload = false;
        TileData tileData = null;
        synchronized(mData) {
            tileData = mData.get(tile.getFileName());
            if (tileData == null) {
                if (DEBUG) { 
                    Log.d(TAG, "fetchTile - creating new tile data: " + tile.toString());
                }
                tileData = new TileData(tile.getFileName());
                // Inserting runs through LRUMap.put, which may evict least recently used tiles
                // from the index and from disk.
                addTileData(tileData);
            } 
        }
        if (DEBUG) {
            Log.d(TAG, "fetchTile - isDownloading:" + tileData.isDownloading() + " isOnDisk:" + tileData.isOnDisk() + " tile:" + tile.toString());
        }
        synchronized (tileData) { 
            if (tileData.isDownloading()) {
                if (DEBUG) { 
                    Log.d(TAG, "fetchTile - skip - tile already requested: " + tile.toString());
                }
                requestDownload = true;
            } else {
                if (tileData.isOnDisk()) {
                    if (DEBUG) { 
                        Log.d(TAG, "fetchTile - tile is local, starting read: " + tile.toString());
                    }
                    tileOnDisk = true;
                }                
                if (!tileOnDisk || forceNetwork) {
                    if (DEBUG) { 
                        Log.d(TAG, "fetchTile - connected - requesting download: " + tile);
                    }
                    requestDownload = true; 
                    tileData.setDownloading(true);
                }
            }
        }
        // The listener is called after both locks are released, so a callback such as
        // updateDownloadStatus does not run while fetchTile holds them.
        if (tileOnDisk) {
            mTileStoreListener.doBitmapRead(tile);
        }
        if (requestDownload) {
            mTileStoreListener.doTileDownload(tile);
        } 
    }

    void addTileData(TileData tileData) {
        mData.put(tileData.getFileName(), tileData);
    }

    private FileUtils getFileUtils() {
        return mFileUtils;
    }

    boolean isInitialized() {
        return mInitialized.get();
    } 

    Map<String, TileData> getData() {
        return mData;
    }

    long getUsedFileSpace() {
        return mUsedSpace;
    }

    /**
     * Replaces the disk loading task; it only takes effect if called before init starts the task.
     */
    void overrideRunnables(Runnable loadDataFromDiskTask) {
        mLoadDataFromDiskTask = loadDataFromDiskTask;
    }

    static void setDiskQuota(long diskQuota){
        DISK_QUOTA = diskQuota;
    }

    static void setFileCountQuota(int fileCountQuota) {
        FILE_COUNT_QUOTA = fileCountQuota;
    }

    /**
     * Indexes files in getFilesDir whose names begin with DATA_, except DATA_Preferences. Fresh
     * files are added as on disk and not downloading; older files are deleted and never enter the
     * index.
     */
    class LoadDataFromDiskTask implements Runnable {

        public void run() {
            long now = System.currentTimeMillis();
            File dir = mContext.getFilesDir();
            FilenameFilter nameFilter = new FilenameFilter() {
                public boolean accept(File dir, String fName) {
                    return fName.startsWith("DATA_") && !fName.equals("DATA_Preferences");
                }
            };
            File[] files = dir.listFiles(nameFilter);
            for (File f : files) {
                final String fileName = f.getName();
                final long lastModified = f.lastModified();
                // tiles younger than one day are reused, older ones deleted
                if (lastModified >  now - MapConstants.FILE_FRESHNESS_INTERVAL) {
                    if (DEBUG) {
                        Log.d(TAG, "LoadDataFromDiskTask.run re-using fresh tile:" + fileName);
                    }
                    // addTileData runs through LRUMap.put, which measures the file and may evict
                    // others if a quota is already exceeded.
                    TileData tileData = new TileData(fileName, false, true);
                    addTileData(tileData);
                } else {
                    if (DEBUG) {
                        Log.d(TAG, "LoadDataFromDiskTask.run deleting stale tile:" + fileName);
                    }
                    f.delete();
                }
            }
        }
    }

    /**
     * Access-ordered because the third constructor argument is true: each get moves an entry to
     * the tail, so the head is the least recently used tile.
     */
    private class LRUMap extends LinkedHashMap<String, TileData> {

        private static final long serialVersionUID = 1L;

        LRUMap() {
            // Initial capacity 100 and load factor 0.75 only size the hash table; they do not
            // limit the number of entries.
            super(100, 0.75f, true);
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, TileData> eldest) {
            // LinkedHashMap calls this after each insertion. Over quota, the single head entry is
            // evicted through remove(), which deletes its file, and false keeps LinkedHashMap
            // from removing it again.
            boolean result = mUsedSpace > DISK_QUOTA || size() > FILE_COUNT_QUOTA;
            if (DEBUG) {
                Log.d(TAG, "removeEldestEntry mUsedSpace:" + mUsedSpace + " size:" + size() + " result:" + result);
            }
            if (result) {
                remove(eldest.getKey());
            }
            return  false;
        }


        /**
         * Replacing an entry first subtracts the old entry's size, then measures the new one.
         * While either quota is exceeded, removing and re-inserting the new key makes
         * LinkedHashMap call removeEldestEntry, which evicts the current head on each pass. For
         * example, if the new tile lifts usage over the byte quota, old tiles are deleted one per
         * pass until usage fits. The loop stops once a single entry is left, so one tile larger
         * than the quota stays.
         */
        @Override
        public TileData put(String newKey, TileData t) {
            TileData oldTileData = super.put(newKey, t);
            if (oldTileData != null) {
                DiskTileStore.this.mUsedSpace -= oldTileData.getFileSize();
                if (DEBUG) {
                    Log.d(TAG, "LRUMap.put removing old tile:" + oldTileData.getFileName());
                }
            }
            updateUsedSpace(t.getFileName(), t);
            
            // re-insert the entry so that eldest entries are evicted while over quota
            while (DiskTileStore.this.mUsedSpace > DISK_QUOTA || size() > FILE_COUNT_QUOTA) {
                super.remove(newKey);
                super.put(newKey, t);
                if (size() <= 1) break;
            }
            return t;
        }       

        /**
         * Deletes the removed entry's file, and reduces mUsedSpace by its cached size only when
         * that deletion succeeds.
         */
        @Override
        public TileData remove(Object key) {
            TileData tileData = super.remove(key);
            if (tileData != null) {
                boolean removed = getFileUtils().deleteLocalFile(mContext, tileData.getFileName());
                if (removed) {
                    long fileSize = tileData.getFileSize();
                    DiskTileStore.this.mUsedSpace -= fileSize;
                    if (DEBUG) {
                        Log.d(TAG, "LRUMap.remove deleted " + key + " reduce by " + tileData.getFileSize() + " to " + DiskTileStore.this.mUsedSpace);
                    }
                } else {
                    if (DEBUG) {
                        Log.d(TAG, "LRUMap.remove - cannot delete (" + tileData.getFileName() + ")");
                    }
                }
            }
            return  tileData;
        }

        /**
         * Sets usage to zero and empties the index, without deleting any files.
         */
        @Override
        public void clear() {
            DiskTileStore.this.mUsedSpace = 0;
            super.clear();
        }
    }
}
