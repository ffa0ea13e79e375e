/*
 * Keeps the list of tiles in view and moves tiles in and out of it as the view changes. One shared
 * TileUpdatedListener is set on incoming tiles and forwards their updates to the client. While
 * update or clear runs, updates only set a flag, and a single client notification follows once the
 * change finishes. The flags mUpdating and mUpdateRequired are guarded by the client listener's
 * monitor.
 */
package com.amazon.geo.maps;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class TileSet implements Iterable<ITile> {
    private static final String TAG = "Map-TileSet";

    private static final boolean DEBUG = false;

    interface TilesRefreshedListener {
        void onNewDataAvailable();
    }

    private List<ITile> mTiles;

    private final TilesRefreshedListener mClientListener;

    private boolean mFetchEnabled;

    private boolean mUpdating;

    private boolean mUpdateRequired;

    private final Tile.TileUpdatedListener mTileUpdatedListener = new Tile.TileUpdatedListener() {
        @Override
        public void onTileUpdated() {
            boolean triggerClientEvent = false;
            synchronized (mClientListener) {
                // ignore updates while updating list of tile updated:
                if (mUpdating == false) {
                    // Outside an update, each tile update notifies the client at once.
                    triggerClientEvent = true;
                } else {
                    // we have received updates while updating the list:
                    mUpdateRequired = true;
                }
            }
            if (triggerClientEvent) {
                mClientListener.onNewDataAvailable();
            }
        }

        @Override
        public void onTileCancelled() {
        }
    };

    TileSet(TilesRefreshedListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        mTiles = new LinkedList<ITile>();
        mClientListener = listener;
        mFetchEnabled = true;
    }

    int size() {
        return mTiles == null ? 0 : mTiles.size();
    }

    @Override
    public Iterator<ITile> iterator() {
        return mTiles.iterator();
    }

    void update(List<ITile> oldInScopeTiles, List<ITile> newInScopeTiles,
            List<ITile> outOfScopeTiles) {

        // Stopping first means tile updates during the change, such as cache hits from fetch
        // below, fold into one notification at the end.
        stopListeners();

        // Release comes before cancel, so a bitmap that still arrives for a dropped tile is
        // recycled.
        releaseTiles(outOfScopeTiles);
        cancelFetchTiles(outOfScopeTiles);

        // Listeners are set before fetching because fetch can notify at once on a memory cache
        // hit.
        setTileListeners(newInScopeTiles);
        fetchTiles(newInScopeTiles);

        // The resulting order is the kept tiles, then the new ones.
        mTiles.clear();
        mTiles.addAll(oldInScopeTiles);
        mTiles.addAll(newInScopeTiles);

        restartListeners();
    }

    void clear() {
        stopListeners();
        releaseTiles(mTiles);
        cancelFetchTiles(mTiles);
        mTiles.clear();
        restartListeners();
    }

    void copyTilesTo(List<ITile> target) {
        target.addAll(mTiles);
    }

    void setFetchEnabled(boolean fetchEnabled) {

        mFetchEnabled = fetchEnabled;
        // Disabling only stops later fetches; fetches already started are not cancelled.
        if (fetchEnabled) {
            // start fetching tiles at current set:
            fetchTiles(mTiles);
        }
    }

    void setData(List<ITile> tiles) {
        // The set keeps the caller's list itself, and size reports 0 if it is null.
        mTiles = tiles;
    }

    void fetchTiles(List<ITile> tiles) {
        if (mFetchEnabled) {
            for (ITile tile : tiles) {
                tile.fetch();
            }
        }
    }

    private void setTileListeners(List<ITile> tiles) {
        for (ITile tile : tiles) {
            tile.setListener(mTileUpdatedListener);
        }
    }

    private void cancelFetchTiles(List<ITile> tiles) {
        for (ITile tile : tiles) {
            tile.cancelFetch();
        }
    }

    private void releaseTiles(List<ITile> tiles) {
        for (ITile tile : tiles) {
            tile.release();
        }
    }

    private void restartListeners() {
        boolean triggerClientEvent = false;
        synchronized (mClientListener) {
            mUpdating = false;
            if (mUpdateRequired) {
                // update required flag has been set during updating - we need further update
                mUpdateRequired = false;
                triggerClientEvent = true;
            }
        }

        if (triggerClientEvent) {
            // trigger update again:
            mClientListener.onNewDataAvailable();
        }
    }

    private void stopListeners() {
        synchronized (mClientListener) {
            // Cleared here so only updates during this change cause a replay.
            mUpdateRequired = false;
            mUpdating = true;
        }
    }

}
