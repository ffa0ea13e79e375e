package com.amazon.geo.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Class responsible for fetching the tile bitmap if it exists
 */
class BitmapReadTask implements Runnable {
    private static final boolean DEBUG = false;
    private static final String TAG = "Map-BitmapReadTask";

    private final Context mContext;

    private final String mFileName;

    private volatile long mExpiry;

    /**
     * Helper used to access the locally stored tile files.
     */
    private final FileUtils mFileUtils;

    /**
     * Size of the reusable byte buffer holding temporary data during decoding.
     */
    private static final int BITMAP_TEMP_STORAGE = 16384;

    /**
     * Options for decoding tile image data from cache.
     */
    private final static ThreadLocal<BitmapFactory.Options> mBitmapFactoryOptions = new ThreadLocal<BitmapFactory.Options>() {
        @Override
        protected BitmapFactory.Options initialValue() {
            // Each thread gets its own Options and 16 KB temp buffer, so decodes on different
            // threads never share a buffer.
            final BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inTempStorage = new byte[BITMAP_TEMP_STORAGE];
            // RGB_565 stores 2 bytes per pixel without alpha, so a 256x256 tile takes 131072
            // bytes.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            return opt;
        }

    };

    private final Set<TileManager.TileListener> mListeners;

    BitmapReadTask(String fileName, Set<TileManager.TileListener> listeners, FileUtils fileUtils, Context context) {
        mFileName = fileName;
        // The set is stored as passed and is iterated in run.
        mListeners = listeners;
        mFileUtils = fileUtils;
        mContext = context;
    }

    /**
     * Wraps a single listener in its own set.
     */
    BitmapReadTask(String fileName, TileManager.TileListener listener, FileUtils fileUtils, Context context) {
        this(fileName,  new HashSet<TileManager.TileListener>(1), fileUtils, context);
        mListeners.add(listener);
    }

    @Override
    public void run() {
        final Bitmap bitmap = getBitmap(mFileName);
        if (bitmap == null) {
            // A failed read reports expiry 0. Listeners are still notified, with a null bitmap.
            mExpiry = 0;
        }
        for (TileManager.TileListener listener : mListeners) {
            listener.onTileAvailable(bitmap, mExpiry);
        }
    }

    private Bitmap getBitmap(String fileName) {
        Bitmap result = null;

        if (fileName != null) {
            // TODO consider recycling inputStreams
            InputStream inputStream = null;
            // FILE_FRESHNESS_INTERVAL is 24 * 60 * 60 * 1000 ms. If reading the date throws, no stream is opened,
            // the result stays null and run resets the expiry to 0.
            try {
                // Note: Expiry here means the bitmap is OLD and a newer version is available.
                // A stored tile stays valid for one day after it was last written.
                mExpiry = mFileUtils.getLastModifiedDate(mContext, fileName) + MapConstants.FILE_FRESHNESS_INTERVAL;
                inputStream = mFileUtils.openLocalFileForInput(mContext, fileName);

                if (inputStream != null) {
                    // Data that does not decode yields null and is handled like a missing file.
                    result = BitmapFactory.decodeStream(inputStream, null, mBitmapFactoryOptions.get());
                } else {
                    MetricsHelper.incrementGlobalAndPerAppCounters("logE.BitmapReadTask.getBitmap.bitmapLoadFailed");
                }
            } catch (IOException e) {
                MetricsHelper.incrementGlobalAndPerAppCounters("logE.BitmapReadTask.IOException.getBitmap.bitmapLoadFailed");
            } finally {
                // Closed in finally, so the stream is released on every exit path.
                if(inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        MetricsHelper.incrementGlobalAndPerAppCounters("logE.BitmapReadTask.IOException.getBitmap.inputStreamCloseFailed");
                    }
                }
            }
        } else {
            // Propagates out of run, so a task with a null name fails before any listener is
            // notified.
            throw new IllegalArgumentException("fileName is null");
        }
        return result;
    }
}
