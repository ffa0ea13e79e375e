package com.amazon.geo.maps;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LRU cache to speed up bitmap retrievals. The cache will always hold bitmap
 * references with a non zero ref count.
 */
class BitmapMemoryStore {
    private final static boolean DEBUG = false;
    private final static String TAG = "Map-BitmapMemoryStore";

    private final LRUMap mLruMap;

    /** The capacity for the cache. Initialized to the number of tiles +1. */
    private int mBitmapCacheSize;

    private static volatile BitmapMemoryStore mInstance = new BitmapMemoryStore();

    BitmapMemoryStore() {
        mLruMap = new LRUMap();
    }

    /**
     * Must run before entries are stored, because the capacity starts at 0.
     */
    synchronized void init(Point dimensions) {
        // Compute bitmap cache size from 256px tiles, one extra row and column for partially visible tiles
        final double xTilesRequired = Math.ceil((double)dimensions.x / MapConstants.TILE_SIZE) + 1.0;
        final double yTilesRequired = Math.ceil((double)dimensions.y / MapConstants.TILE_SIZE) + 1.0;
        // Example: a 1080x1920 view needs ceil(4.22)+1 = 6 columns and ceil(7.5)+1 = 9 rows, so
        // 6*9+1 = 55.
        mBitmapCacheSize = (int)(xTilesRequired * yTilesRequired) + 1;
    }

    public synchronized BitmapEntry updateAndRetain(String key, Bitmap value, long expiryDate) {
        if (key == null || value == null) {
            throw new IllegalArgumentException("BitmapMemoryStore Requires non null arguments");
        }
        BitmapEntry result = null;

        /** Note: This one is doing the work of an old Map.put(). We need to explicitly fetch the current value in case
         *  we need to invoke release on it and do not want to assume the map holds it */
        BitmapEntry oldEntry = mLruMap.get(key);
        if (oldEntry != null) {
            // An equal bitmap keeps its existing entry and expiry date. The expiryDate argument is
            // then not used.
            if (oldEntry.getBitmap().equals(value)) {
                oldEntry.retain();
                result = oldEntry;
            } else {
                // Drops the cache's hold on the replaced entry. The put below then overwrites it
                // in the map.
                oldEntry.release();
            }
        }
        if (result == null) {
            final BitmapEntry newEntry = BitmapEntry.coCreateInstance(value, expiryDate);
            mLruMap.put(key, newEntry);
            // The hold from the constructor stays with the cache. This one goes to the caller, who
            // must release it.
            newEntry.retain();
            result = newEntry;
        }

        return result;
    }

    /**
     * Returns null when absent. Because the map is in access order, the get also marks the key as
     * most recently used.
     */
    public synchronized BitmapEntry getAndRetain(Object key) {
        final BitmapEntry result = mLruMap.get(key);
        if (result != null) {
            result.retain();
        }
        return result;
    }

    public synchronized void clear() {
        mLruMap.clear();
    }

    public synchronized boolean containsKey(Object key) {
        return mLruMap.containsKey(key);
    }

    /**
     * A special Map meant to behave as a LRU cache
     */
    private class LRUMap extends LinkedHashMap<String, BitmapEntry> {

        /**
         * Default initial capacity for linked hash map used.
         */
        private static final int DEFAULT_INITIAL_CAPACITY = 32;

        /**
         * Default load factor for linked hash map used.
         */
        private static final float DEFAULT_LOAD_FACTOR = 0.75f;

        private static final long serialVersionUID = -5698553759160158195L;

        // Creates an LRUMap in access order
        public LRUMap() {
            // Passing true selects access order, so reads as well as writes move an entry to the
            // most recent end.
            super(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR, true);
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, BitmapEntry> eldest) {
            // Called by put after inserting. Once size reaches the capacity, the eldest is
            // released and removed, so at most capacity - 1 entries remain.
            final boolean needsEviction = size() >= mBitmapCacheSize;
            if (needsEviction) {
                eldest.getValue().release();
            }
            return needsEviction;
        }

        @Override
        public void clear() {
            // Releases the cache's hold on every entry before dropping them. Entries still
            // retained by callers stay alive until those callers release them.
            final Collection<BitmapEntry> entries = values();
            for (BitmapEntry bitmapEntry : entries) {
                bitmapEntry.release();
            }
            super.clear();
        }

    }

    /** Returns the current capacity of the cache. */
    int getCacheCapacity() {
        return mBitmapCacheSize;
    }

    static BitmapMemoryStore getInstance() {
        return mInstance;
    }

    /* package */ static void setInstance(BitmapMemoryStore instance) {
        // mInstance is volatile, so other threads see the new instance on their next getInstance
        // call.
        mInstance = instance;
    }
}
